/*
 * Downloads compressed food-composition databases, a picture list and individual pictures over
 * HTTP into app storage, then reads a database text file line by line into a food table. A
 * download starts with downloadFileAddress, which opens the connection, checks the first eight
 * bytes and leaves the stream open; callers then pull the rest with downloadPacket until it
 * reports the end (-1) or a failure (-2), and may verify the result with checkIntegrity. The
 * connection, streams, buffer, byte total and target file live in shared fields, so only one
 * download can run at a time per instance. Parsing follows the order decompress, parseDatabase,
 * then parseLine once per stored line.
 */
package foodList;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.android.insulin.calculator.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import miscelaneous.Conversion_utilities;

public class OnlineDatabasesParser {
	

	MyApplication app;
	
	/**
	 * Holds downloaded database archives and the picture list; dirImages below it holds the
	 * individual pictures.
	 */
	File dir;
	File dirImages;
	/*
	 * Parsing variables
	 */
	foodDBHelper myfoodDBHelper;
	/**
	 * Every line read by parseDatabase is appended here, and parseLine reads it back by index.
	 */
	ArrayList<String> Lines;
	
	/**
	 * Source selectors for downloadDatabase; any other value makes it return 0 without
	 * downloading.
	 */
	public final int UKPICS = 0;
	public final int UKNOPICS = 1;
	public final int USDA = 2;
	public final int CoFIDS = 3;
	public final int SBD = 4;
	public final int BEDCA = 5;
	public final int AGF = 6;
	public final int BGE = 7;
	public final int CIQUAL = 8;
	public final int INRAN = 9;
	public final int Infoods = 10;
	public final int FAO = 11;
	public final int INCAP = 12;

	
	
	String[] splitedLine;
	String[] dishIdArr;
	String[] dishNameArr;
	String dishName;
	
	

	/**
	 * Per-line parse results that parseLine overwrites on each call; the six weight and volume
	 * values are only read when the current line set actual_weight.
	 */
	double carbsPerOneHundredGrams = 0;
	double S_KEvalue = 0;
	double M_KEvalue = 0;
	double B_KEvalue = 0;
	double S_Weightvalue = 0;
	double M_Weightvalue = 0;
	double B_Weightvalue = 0;
	double S_Volumevalue = 0;
	double M_Volumevalue = 0;
	double B_Volumevalue = 0;
	int failure_count = 0;
	

	boolean Category = false;
	String state;
	



	int Id = 0;
	

	/**
	 * While true, downloadDatabase returns -1 and parseDatabase returns 0 without doing any work.
	 */
	Boolean dataBaseError = false;
	

	
	Context context;
	AssetManager asset;
	ContentValues foodListDB_values;
	boolean actual_weight;
	String actual_category = ".";
	Conversion_utilities my_conversion;
	
	/**
	 * The shared ContentValues is refilled and inserted once for every line that parseLine
	 * accepts.
	 */
	public OnlineDatabasesParser(Context context, MyApplication app, AssetManager asset, foodDBHelper myfoodDBHelper, ContentValues foodListDB_values) {
		
		
		this.context = context;
		this.asset = asset;
		this.myfoodDBHelper = myfoodDBHelper;
		this.foodListDB_values = foodListDB_values;
		this.app = app;
		dataBaseError = false;
		Lines = new ArrayList <String>();
		my_conversion = new Conversion_utilities(this.context );
		// When external storage is mounted, files go under the app's external files directory;
		// otherwise they go to a private internal directory. Both are named ".ZippedDatabase".
		String state = Environment.getExternalStorageState();
		/* get the zipped file path*/
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			dir = new File(this.context.getExternalFilesDir(null), ".ZippedDatabase");
			
		} else {
			dir = context.getDir(".ZippedDatabase", Context.MODE_PRIVATE);
		}
		
		dirImages = new File(dir.getAbsolutePath(),"FoodPictures");
		
		
		Log.d("dir",dir.getAbsolutePath());
		Log.d("dirImages",dirImages.getAbsolutePath());
		
		
	}
	
	/**************************************************************************************************************************
	* DATABASE ONLINE DOWNLOADER
	***************************************************************************************************************************/

	public final int TIME_OUT = 10000;
	
	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 60 s between reads.
	 */
	public final int READ_TIME_OUT = 60000;
	
	/**
	 * Files shorter than this many bytes are scanned by checkIntegrity for an error-page marker.
	 */
	public final int MIN_FILE_LENGTH = 400;
	
	public final String LIST_FILE = "list.txt";
	
	
	/**
	 * Returns the content length, or -1 when it is unknown, on success; -2 or -3 on failure; -1
	 * when dataBaseError is set; 0 for an unknown selector. The archive is always saved as
	 * databaseFile.zip in dir, which is the file decompress reads.
	 */
	public int downloadDatabase(int database)
	{
		
		// Stays -1 when dataBaseError blocks the switch.
		int res = -1;
		
		
		/* only download while no database error is flagged */
		if(!dataBaseError)
			switch (database)
			{
				// Each source has a primary address and a mirror; the mirror is tried only after
				// an actual failure (-2 or -3). An unknown length (-1) counts as success.
				case UKPICS:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/UKpics.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/UKpics.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
				
					break;
				case UKNOPICS:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/UKnopics.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/UKnopics.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					
					break;
				case USDA:
				
					res = downloadFileAddress("https://fooddb-primary.example/data/sr26abbr.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/sr26abbr.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
					
				case CoFIDS:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/UKCoFIDS.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/UKCoFIDS.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					
					break;
				case SBD:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/brasilSBD.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/brasilSBD.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
					
				case BEDCA:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/spainBEDCA.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/spainBEDCA.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
					
				case AGF:
				
					res = downloadFileAddress("https://fooddb-primary.example/data/argentinaargentfoods2011.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/argentinaargentfoods2011.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
					
				case BGE:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/brasilIBGE2009.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/brasilIBGE2009.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
				break;
					
				case CIQUAL:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/franceCIQUAL2013.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/franceCIQUAL2013.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;	
				case INRAN:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/ItaliaINRAN1993.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/ItaliaINRAN1993.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
				case Infoods:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/ASEANInfoods2014.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/ASEANInfoods2014.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;
				case FAO:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/asiaFAO1972.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/asiaFAO1972.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;	
				case INCAP:
					
					res = downloadFileAddress("https://fooddb-primary.example/data/centroamericaINCAP2012.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					if(res < -1)
						res = downloadFileAddress("https://fooddb-mirror.example/data/centroamericaINCAP2012.zip", "databaseFile.zip", dir,"USERNAME_PLACEHOLDER");
					break;	
					
				// An unrecognised selector returns 0 and performs no download.
				default:
					res = 0;
					break;
						
			}
		
		return res;
	}
	
	/**
	 * Saves the picture into dirImages under its own name and retries from the mirror after a -2
	 * or -3 result. The caller must still drain the stream with downloadPacket.
	 */
	public int downloadPicture(String name)
	{	
		int res = -1 ;
		Log.d("checc pre down  ", " ");
		
		res = downloadFileAddress("https://food-pictures.example/data/FoodPictures" +"/"+name, name, dirImages,"USERNAME_PLACEHOLDER");
		Log.d("checc post down  ", Integer.toString(res));
		if(res < -1)
		{
			Log.d("checc pre alt down  ", " ");
			res = downloadFileAddress("https://fooddb-mirror.example/data/FoodPictures" +"/"+name, name, dirImages,"USERNAME_PLACEHOLDER");
			Log.d("checc post alt down  ", Integer.toString(res));
		}
		return res;
		
	}
	
	/**
	 * Returns 1 if name appears in the downloaded picture list, 0 if the list was read without
	 * finding it, and -1 on any failure. It fetches LIST_FILE into dir and drains it before
	 * scanning.
	 */
	public int checkPicture(String name)
	{
		int res = -1;	
		Log.d("checc pre shcek  ", " ");
		
		res = downloadFileAddress("https://food-pictures.example/data/FoodPictures" +"/"+LIST_FILE, LIST_FILE, dir,"USERNAME_PLACEHOLDER");
		Log.d("checc post check  ", Integer.toString(res));
		if(res < -1)
		{
			Log.d("checc pre alt  ", " ");
			res = downloadFileAddress("https://fooddb-mirror.example/data/FoodPictures" +"/"+LIST_FILE, LIST_FILE, dir,"USERNAME_PLACEHOLDER");
			Log.d("checc post alt  ", Integer.toString(res));
			
		}
		// A zero content length is treated as a failure. A known positive length or -1 (unknown)
		// lets the read loop run.
		if((res >= -1) && (res != 0))
		{

			boolean inside = false;

			/* wait to download the files, then look for the name in the list */
			int percent;
			do
			{
				// For example, 5000 bytes read of a 20000-byte list returns 25. The file is read
				// only after the stream ends, so the scan sees the complete list.
				percent = downloadPacket(res); 
				if(percent == -1)
				{
					try {
						File sdcard = new File(dir.getAbsolutePath());
						File file = new File(sdcard,LIST_FILE);
						is = new BufferedInputStream(new FileInputStream(file));
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"Cp1252"));
						String mline;
						// The scan stops at the first line that contains name. A line containing
						// "404" before that is taken as an error page and gives -1.
						while (((mline = reader.readLine()) != null) && (!inside)) {
							
							if(mline.contains(name))
							{
								inside = true;
								
							}
							else if(mline.contains("404"))
							{	
								is.close();
								return -1;
							}
							
							
						}
						is.close();
						return (inside)?1:0;
					} catch (IOException e) {
						e.printStackTrace();
						return -1;

					}
				}
				
			}
			while(percent != -2);
			return -1;
			
		}
		else 
			return -1;
	}
	
	/**
	 * Returns true only when the empty file did not exist and was created; an existing file or an
	 * IOException gives false.
	 */
	public boolean createDummyFile(String fileName)
	{
		boolean res = false;
		
		 File file = new File(dirImages.getAbsolutePath(), fileName);
		 Log.d("image xxx ", fileName);
		try {
			if(file.createNewFile()) 
				res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return res;	
	}
	
	
	/**************************************************************************************************************************
	* DOWNLOAD AND WRITE THE ONLINE ZIPPED DATABASE FILE
	***************************************************************************************************************************/
	File file = null;
	/**
	 * Download state shared by downloadFileAddress, downloadPacket, checkIntegrity, EndDownload
	 * and DeleteFile. The field is is also reused by every method that reads a local file.
	 */
	InputStream is = null;
	int count;
	byte data[];
	long total;
	int size = 0;
	int duration = 0;
	InputStream input = null;
	OutputStream output = null;
	HttpURLConnection connection = null;
	
	/**
	 * Returns the server's content length (-1 if unknown) with input and output still open for
	 * downloadPacket. It returns -3 when the response is not HTTP 200 or the thread was
	 * interrupted, and -2 when fewer than eight bytes arrive, the header matches no expected type,
	 * or an exception occurs. The user argument is not read.
	 */
	public int downloadFileAddress(String Url,String name, File writeDir , String user)
	{	
		failure_count = 0;	
		
		Log.d("coonect", Url);
		try
		{  
			  // Replaces the process-wide default authenticator on every call, so every connection
			  // in the app uses this one afterwards.
			  CustomAuthenticator myCustomAuthenticator = new CustomAuthenticator();
		      Authenticator.setDefault(myCustomAuthenticator);
		      
			  URL url = new URL(Url);
			  my_conversion.checkDir(writeDir);
			  my_conversion.checkDir(dirImages);
			  Log.d("localDir",Boolean.toString( writeDir.exists()));
			  Log.d("coonect", "preconnect");
			  connection = (HttpURLConnection)url.openConnection();
			  Log.d("coonect", "created");
			  connection.setConnectTimeout(TIME_OUT);
			  connection.setReadTimeout(READ_TIME_OUT);
			  connection.connect();
			  Log.d("coonect", "conneted");
			  // Thread.interrupted() also clears the thread's interrupt flag.
			  if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)  || (Thread.interrupted()))
			  {
				  Log.d("coonect", "error");
				  connection.disconnect();
				  return -3;
			  }
			  else
			  {
			  	Log.d("coonect", Integer.toString(connection.getResponseCode()));
				// For example, the first data array allocated holds 4096 bytes. The header read
				// loop keeps calling downloadPacket until at least 8 bytes are gathered or the
				// stream ends or fails.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				file = new File(writeDir.getAbsolutePath(), name);
				output = new FileOutputStream(file);
				data= new byte[4096];
				total = 0;
				
				/* read until the first bytes for the file type check are available */
				while ((downloadPacket(fileLength) >= 0) && (total < 8))
				{
					Log.d("packet  ", Integer.toString(fileLength));
				}
				
				// The stream ended, or failed, before eight bytes arrived. A failure inside
				// downloadPacket has already closed the streams and deleted the file.
				if(total < 8)
				{
					EndDownload();
					DeleteFile();
					return -2;
				}
				else
				{
				
					boolean zip = false;
					boolean img = false;
					boolean list = false;
						
					// The zip, img and list flags each compare fixed byte values at the start of
					// data. The img check starts at data[1], not data[0].
					if(		data[0] == 0x50 
							&&
							data[1] == 0x4b 
							&&
							data[2] == 0x03 
							&&
							data[3] == 0x04
							)
						zip = true;
					
					
					if(		data[1] == 0x50 
							&&
							data[2] == 0x4e
							&&
							data[3] == 0x47
							&&
							data[4] == 0x0d 
							&&
							data[5] == 0x0a 
							&&
							data[6] == 0x1a 
							&&
							data[7] == 0x0a 
							)   
						img = true;
					
					
					if(		data[0] == 0x66 
							&&
							data[1] == 0x6f 
							&&
							data[2] == 0x6f
							&&
							data[3] == 0x64 
							&&
							data[4] == 0x6c 
							&&
							data[5] == 0x69
							&&
							data[6] == 0x73
							&&
							data[7] == 0x74   
							)   
						list = true;
					
					// The response matches none of the three expected types, so the partial file
					// is removed.
					if(!zip && !img && !list)
					{
						EndDownload();
						DeleteFile();
						return -2;
					}
				}
				
				// Only the header bytes have been written so far. The caller must keep calling
				// downloadPacket to save the rest of the file.
				return fileLength;
			  }
				
				
				
		
		}catch (Exception error) {
			error.printStackTrace();
			// On an exception the partial file is deleted and every open resource is released. The
			// method then falls through to return -2.
			if(file != null)
				file.delete();
			
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		
		
	
		return -2;
	}
	
	/**
	 * Supplies fixed credentials for up to RETRIES requests in a row, then returns null once and
	 * resets its counter. A server that keeps rejecting the credentials is therefore asked at most
	 * three times before the connection gives up.
	 */
	public static class CustomAuthenticator extends Authenticator {
		
		public static int RETRIES = 3;
	    int mRetriesLeft = RETRIES;
	   
	   

	    @Override
	    protected PasswordAuthentication getPasswordAuthentication() {
	        Log.i(getClass().getName(), "getPasswordAuthentication() - mCounter: " + mRetriesLeft);
	        String user = "USERNAME_PLACEHOLDER" ;
	        String pass = "PASSWORD_PLACEHOLDER";
	        // For example, the first three calls return credentials, the fourth returns null, and
	        // the fifth starts over at three.
	        if (this.mRetriesLeft > 0) {
	            this.getRequestingPrompt();
	            this.getRequestingHost();
	            this.getRequestingSite();
	            this.getRequestingPort();
	           
	            
	            this.mRetriesLeft--;
	            return new PasswordAuthentication(user,pass.toCharArray());
	        } else {
	            Log.w(getClass().getName(), "No more retries. Returning null");
	            // reset counter to be used for the next authentication
	            this.mRetriesLeft = RETRIES;
	            return null;
	        }
	    }

	}
	

	
	public int downloadPacket(int fileLength)
	{
		int percent = -1;
		try
		{
			/* the first eight bytes (the file type check) gather at the start of data */
			int offset = (total < 8) ? (int) total : 0;
			// While fewer than 8 bytes have arrived, each read continues at offset total, so the
			// header bytes stay together in data[0..7]. For example, a first read of 3 bytes is
			// followed by a read into data[3]. Once the header is complete, reads overwrite from
			// data[0].
			if ((count = input.read(data, offset, data.length - offset)) == -1)
				return percent;
			
			total += count;
			output.write(data, offset, count);
			// Returns the percentage received when the length is known, 0 when it is unknown, -1
			// at end of stream, and -2 after a read or write error. An error deletes the file and
			// closes all resources.
			if (fileLength > 0) // only if total length is known
				return (int) (total * 100 / fileLength);	
		}catch (Exception ign) {
			if(file != null)
				file.delete();
			
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
			return -2;
		}
		return 0;
	}
	
	/**
	 * Returns false when there is no current file. Files of MIN_FILE_LENGTH bytes or more are
	 * accepted without reading them. A shorter file is rejected and deleted if any line contains
	 * "404", or if it cannot be read.
	 */
	public boolean checkIntegrity()
	{
		if(file != null)
		{
			 if(file.length() < MIN_FILE_LENGTH)
				{
					try {
						
						is = new BufferedInputStream(new FileInputStream(file));
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"Cp1252"));
						String mline;
						while ((mline = reader.readLine()) != null) {
							if(mline.contains("404"))
							{	
								is.close();
								file.delete();
								return false;
							}	 
						}
						is.close();
						
					} catch (IOException e) {
						e.printStackTrace();
						try {
							is.close();
						} catch (IOException ign) {

						}
						file.delete();
						return false;
					}
				}
			 return true;
		}
		return false;
	}
	

	/**
	 * Closes the output and input streams and the connection of the current download. Close errors
	 * are ignored.
	 */
	void EndDownload()
	{
		try {
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		} catch (IOException ignored) {
		}

		if (connection != null)
			connection.disconnect();
	}
	
	/**
	 * Deletes only the file from the most recent downloadFileAddress call; returns false when
	 * there is none.
	 */
	public boolean DeleteFile()
	{
		
		if(file != null)
			return file.delete();
		else
			return false;
	}
	
	
	/**************************************************************************************************************************
	* PARSE THE DATABASE FILE INSERT THE FOODS INTO THE INTERNAL DATABASE
	***************************************************************************************************************************/
	
	int parseDatabase(String filePath)
	{
		// Returns the total number of stored lines, which callers use as the index range for
		// parseLine. Returns 0 when dataBaseError is set or reading fails. Lines is never cleared,
		// so a second call appends to the first call's lines.
		if(dataBaseError)
		{
			return 0;
		}
		else
		{
	        try {
            	is = new BufferedInputStream(new FileInputStream(filePath));
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"Cp1252"));
	                String mline;
	                
	           
                // The file is decoded as Cp1252, and every line is kept in memory before any
                // parsing starts.
                while ((mline = reader.readLine()) != null) {
                   
                	Lines.add(mline);
                }

	            is.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	            return 0;
	        }
	        Log.d("lines",Integer.toString( Lines.size()));
	        
	        return Lines.size();
		}  
	}
	
	
	/**
	 * Fields are separated by '^'. Field 0 is "x~id", field 1 is a name (taking the part after '~'
	 * if present), field 7 holds carbs per 100 g, and field 3 equal to "CAT" marks a category
	 * header. Lines with at least 17 fields also supply a category (field 2), three weights
	 * (fields 11–13) and three volumes (fields 14–16). A line that fails the id or name checks is
	 * skipped without an insert.
	 */
	void parseLine(int index )
	{
		
		actual_category = ".";
		/**spliting the line to the components and putting it to clear fields*/
		splitedLine = Lines.get(index).split("\\^");

		// A line needs at least an id field and a name field.
		if (splitedLine.length < 2) {
			return;
		}

		/* split id and make sure it is valid */
		dishIdArr = splitedLine[0].split("~");
		// For example, "A~42" gives Id 42; a non-numeric id skips the whole line.
		if (dishIdArr.length < 2)
			return;
		else {
			try {
				Id = Integer.parseInt(dishIdArr[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
		}

		/*
		 * split the name and check if it belong to another
		 * category
		 */
		dishNameArr = splitedLine[1].split("~");
		// For example, "Apple" gives dishName "Apple", while "x~Apple" gives "Apple" from the
		// second part.
		if (dishNameArr.length < 1)
			return;
		else {
			if (dishNameArr.length < 2)
				dishName = dishNameArr[0];
			else
				dishName = dishNameArr[1];
		}

		/* handle carbs number */
		if (splitedLine.length < 8) {
			// Carbs default to 0 when field 7 is absent or not a number.
			carbsPerOneHundredGrams = 0;
			actual_weight = false;
		} else {
			actual_weight = false;
			/* retrieve CH' number */
			try {
				// Decimal commas are accepted: "12,5" parses as 12.5.
				carbsPerOneHundredGrams = Double
						.parseDouble(splitedLine[7]
								.replace(',', '.')); 
			} catch (NumberFormatException e) {
				e.printStackTrace();
				carbsPerOneHundredGrams = 0;
			}
		}

		/*
		 * Retrieve and translate weight and volume number
		 */

		if (splitedLine.length >= 17) {
			// Only lines with all 17 fields use real portion sizes. Shorter lines fall back to
			// fixed 100, 200 and 300 g portions below.
			actual_weight = true;
			
			actual_category =  splitedLine[2];
			
			try {
				S_Weightvalue = Double
						.parseDouble(splitedLine[11]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				S_Weightvalue = 0;
			}

			try {
				M_Weightvalue = Double
						.parseDouble(splitedLine[12]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				M_Weightvalue = 0;
			}

			try {
				B_Weightvalue = Double
						.parseDouble(splitedLine[13]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				B_Weightvalue = 0;
			}

			try {
				S_Volumevalue = Double
						.parseDouble(splitedLine[14]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				S_Volumevalue = 0;
			}

			try {
				M_Volumevalue = Double
						.parseDouble(splitedLine[15]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				M_Volumevalue = 0;
			}

			try {
				B_Volumevalue = Double
						.parseDouble(splitedLine[16]
								.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				B_Volumevalue = 0;
			}
		}

		/* check if it is a caterogry */
		if (splitedLine.length < 4) {
			// Lines with fewer than 4 fields are never categories.
			Category = false;
		} else if (splitedLine[3].compareTo("CAT") == 0) {
			Category = true;
		} else {
			Category = false;
		}

		/* Prepare the database for insertion */

		foodListDB_values.put("DishName", dishName +"." );
		foodListDB_values.put("DishNameEN", dishName +"." );
		foodListDB_values.put(
				"Favorite", 0);
		
		// The volumes are written as 0 first, so lines without real portions do not keep volumes
		// from an earlier line in the reused ContentValues.
		foodListDB_values.put(
				"S_Volumevalue", 0);
		foodListDB_values.put(
				"M_Volumevalue", 0);
		foodListDB_values.put(
				"B_Volumevalue", 0);
		
		// Each carb value is carbs per 100 g scaled by the portion's weight, or by its volume if
		// the weight is 0, or set to 0 if both are 0. For example, 20 g carbs per 100 g with a 150
		// g small portion gives S_KEvalue 30.
		if (actual_weight) {
			if (S_Weightvalue != 0) {
				foodListDB_values.put(
						"S_KEvalue",
						carbsPerOneHundredGrams
								* (S_Weightvalue / 100));
			} else if (S_Volumevalue != 0) {
				foodListDB_values.put(
						"S_KEvalue",
						carbsPerOneHundredGrams
								* (S_Volumevalue / 100));
			} else
				foodListDB_values.put(
						"S_KEvalue", 0);

			if (M_Weightvalue != 0)
				foodListDB_values.put(
						"M_KEvalue",
						carbsPerOneHundredGrams
								* (M_Weightvalue / 100));
			else if (M_Volumevalue != 0)
				foodListDB_values.put(
						"M_KEvalue",
						carbsPerOneHundredGrams
								* (M_Volumevalue / 100));
			else
				foodListDB_values.put(
						"M_KEvalue", 0);

			if (B_Weightvalue != 0)
				foodListDB_values.put(
						"B_KEvalue",
						carbsPerOneHundredGrams
								* (B_Weightvalue / 100));
			else if (B_Volumevalue != 0)
				foodListDB_values.put(
						"B_KEvalue",
						carbsPerOneHundredGrams
								* (B_Volumevalue / 100));
			else
				foodListDB_values.put(
						"B_KEvalue", 0);

			
				foodListDB_values.put(
						"S_Weightvalue", S_Weightvalue);
			
			
				foodListDB_values.put(
						"M_Weightvalue", M_Weightvalue);
			
			
				foodListDB_values.put(
						"B_Weightvalue", B_Weightvalue);
			

				
				foodListDB_values.put(
						"S_Volumevalue", S_Volumevalue);
			
			
				foodListDB_values.put(
						"M_Volumevalue", M_Volumevalue);
			
			
				foodListDB_values.put(
						"B_Volumevalue", B_Volumevalue);

		} else {
			// Without real portions, 100, 200 and 300 g are assumed. For example, 12 g carbs gives
			// 12, 24 and 36.
			foodListDB_values.put(
					"S_KEvalue",
					carbsPerOneHundredGrams);
			foodListDB_values.put(
					"M_KEvalue",
					carbsPerOneHundredGrams * 2);
			foodListDB_values.put(
					"B_KEvalue",
					carbsPerOneHundredGrams * 3);

			
				foodListDB_values.put(
						"S_Weightvalue", 100);
	
				foodListDB_values.put(
						"M_Weightvalue", 200);
	
				foodListDB_values.put(
						"B_Weightvalue", 300);
		}

		/*
		 * if this is a category set its header as Category
		 */
		foodListDB_values.put("_id", Id);

		// A "CAT" header is stored as "CATEGORY". Otherwise the line's own category field is used,
		// or "ONLINE" when the line had fewer than 17 fields or its category is ".".
		if (Category )
				foodListDB_values.put("Category", "CATEGORY");
		else
		{
			if(actual_category.compareTo(".") != 0 )
				foodListDB_values.put("Category", actual_category);
			else
				foodListDB_values.put("Category", "ONLINE");
		}
		// The same ContentValues object is inserted on every call, and keys from earlier lines
		// stay in it until overwritten.
		myfoodDBHelper.insertData(foodListDB_values);

		
	}
	
	/**
	 * Unpacks dir/databaseFile.zip, the file written by downloadDatabase, into dir and returns the
	 * string from Conversion_utilities.unzip. Returns null if the archive cannot be opened or
	 * read.
	 */
	public String decompress(){
		String str = null;
		try {
			
			is = new BufferedInputStream(new FileInputStream(dir.getAbsolutePath()+"/databaseFile.zip"));
			// The input stream is closed after unzip returns, so unzip must finish reading before
			// that.
			str = my_conversion.unzip(is , dir);
			is.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("error zip 2 ", "");
			str = null;
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
		}
	
		 
		return str;
	}
	
	/**
	 * Delegates cleanup of dir to Conversion_utilities.DeleteOnlyFiles.
	 */
	public void deleteTempFiles(){
		my_conversion.DeleteOnlyFiles(dir);
		
	}
	
	

}
