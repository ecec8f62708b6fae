package com.bralatro.mcc.api.tools;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SdCardTools {

	//will form the absolute file path by adding fn onto dir
		public static final String getAbsolutePath(String dir, String fn, boolean createDirectories) {
			String absoluteFn = null;
			try {
				if (dir == null) {
					dir = "";
				}
				if (fn != null) {
					dir = dir.trim();
					fn = fn.trim();
					if (fn.startsWith("/")) {
						fn = fn.substring(1);
					}
					if (dir.startsWith("/")) {
						dir = dir.substring(1);
					}
					// Only one leading and one trailing slash are removed, so "//x" still keeps a
					// slash.
					if (dir.endsWith("/")) {
						dir = dir.substring(0,dir.length()-1);
					}
					
					boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
					if (externalStorageAvail) {
						//get the SD card
						File sdCard = Environment.getExternalStorageDirectory();
						//check the directory is there
						File extDir = new File(sdCard.getAbsolutePath() + "/" + dir);
						//create if does not exist
						if (createDirectories) {
							if (!extDir.exists()) {
								extDir.mkdirs();
							}
						}
						
						//now build the full file name
						File fl = new File(extDir,fn);
						absoluteFn = fl.getAbsolutePath();
					}
				}
			} catch (Exception e) {
				BralatroTools.logException("SdCardTools.getAbsolutePath", e);
			}
			return absoluteFn;
		}

		//will save the specified byte array to the SD card, overwriting any existing file
		public static final String savesBytesToFile(String dir, String fn, byte[] b) {
			String fileWritten = null;
			try {
				fileWritten = getAbsolutePath(dir,fn,true);
				if ((fileWritten != null) && (b != null)) {
					FileOutputStream fos = null;
					boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
					if (externalStorageAvail) {
						try {
							fos = new FileOutputStream(new File(fileWritten));
							if (fos != null) {
								fos.write(b);
								fos.flush();
							}
						} catch (IOException e) {
							e.printStackTrace();
							fileWritten = null;
						} finally {
							//close the file on SD
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e2) {}
							}
						}
					}
				} else {
					fileWritten = null;
				}
			} catch (Exception e) {
				BralatroTools.logException("SdCardTools.saveBytesToFile", e);
				fileWritten = null;
			}
			return fileWritten;
		}
		
		//gets if the specified directory / file exists
		public static final boolean fileExists(String dir, String fn) throws IOException {
			boolean exists = false;
			try {
				String absoluteFn = getAbsolutePath(dir,fn,false);
				boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				if (externalStorageAvail) {
					// With storage mounted but fn null, absoluteFn is null and this throws; the
					// exception is logged and false is returned.
					File f = new File(absoluteFn);
					exists = f.exists();
				} else {
					throw new IOException();
				}
			} catch (Exception e) {
				BralatroTools.logException("SdCardTools.fileExists", e);
			}
			return exists;
		}

		//registers a (new) file on the SD card with the media scanner
		public static final void registerFile(Context c, String dir, String fn) {
			try {
				String absoluteFn = getAbsolutePath(dir, fn, false);
				if (absoluteFn != null) {
					registerFile(c, absoluteFn);
				}
			} catch (Exception e) {
				BralatroTools.logException("SdCardTools.registerFile", e);
			}
		}
		
		//registers a (new) file on the SD card with the media scanner
		public static final void registerFile(Context c, String absoluteFn) {
			if (absoluteFn != null) {
				try {
					File file = new File(absoluteFn);
					c.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(file)));
				} catch (Exception e) {
					BralatroTools.logException("SdCardTools.registerFile", e);
				}
			}
		}
		
		//gets the number of files in a directory
		public static final int filesInDirectory(String dir) {
			int mNumFiles = 0;
			try {
				// A null dir throws here and is swallowed, giving 0. Only a leading slash is
				// stripped, since a trailing one does no harm in this concatenation.
				dir = dir.trim();
				if (dir.startsWith("/")) {
					dir = dir.substring(1);
				}
				boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				if (externalStorageAvail) {
					//get the SD card
					File sdCard = Environment.getExternalStorageDirectory();
					//check the directory is there
					File extDir = new File(sdCard.getAbsolutePath() + "/" + dir);
					if (!extDir.exists()) {
						mNumFiles = 0;
					} else {
						//get files in the directory
						String[] files = extDir.list();
						if (files != null) {
							// Subdirectories are counted along with files.
							mNumFiles = files.length;
						}
					}
				}
			} catch (Exception e) {
				//ignore this error !
			}
			return mNumFiles;
		}
		
		//deletes the oldest file in the directory
		//returns the file deleted or null if none were deleted, or we had an error
		public static final String deleteOldestFileInDirectory(String dir) {
			String fileDeleted = null;
			try {
				dir = dir.trim();
				if (dir.startsWith("/")) {
					dir = dir.substring(1);
				}
				boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				if (externalStorageAvail) {
					//get the SD card
					File sdCard = Environment.getExternalStorageDirectory();
					//check the directory is there
					File extDir = new File(sdCard.getAbsolutePath() + "/" + dir);
					if (extDir.exists()) {
						String oldestFilename = null;
						long oldestFileDate = 0L;
						
						//get files in the directory
						String[] files = extDir.list();
						if (files != null) {
							//work out the oldest file
							for (int i=0; i<files.length; i++) {
								File tmp = new File(extDir,files[i]);
								if ((tmp != null) && tmp.exists()) {
									if (tmp.isFile()) {
										//check the date
										if (oldestFilename == null) {
											oldestFilename = files[i];
											oldestFileDate = tmp.lastModified();
										} else {
											// Strict less-than keeps the earlier entry when two
											// times are equal.
											if (tmp.lastModified() < oldestFileDate) {
												//have found an older file
												oldestFilename = files[i];
												oldestFileDate = tmp.lastModified();
											}
										}
									}
								}
							}
							
							//now delete the oldest file
							if (oldestFilename != null) {
								File tmp = new File(extDir,oldestFilename);
								// The delete result is not checked, so the path is returned even
								// if the deletion failed.
								tmp.delete();
								//store the oldest file name
								fileDeleted = tmp.getAbsolutePath();
							}
						}
					}
				}
			} catch (Exception e) {
				//ignore this error !
			}
			return fileDeleted;
		}
		
		/**
		 * Despite its name, absolutePath is resolved relative to the external storage root.
		 * Returns an empty string when permission is missing, the file is absent or storage is
		 * unmounted, and returns partial content if a read fails partway through.
		 */
		public static final String loadStringFromSdCard(final Context c, final String absolutePath) {
			String sdContents = "";
			
			if (BralatroTools.checkSelfPermission(c,READ_EXTERNAL_STORAGE)!=PERMISSION_GRANTED) {
				BralatroTools.logWarning("SdCardTools", "Insufficient permissions to read from external storage");
				return sdContents;
			}

			StringBuffer sb = new StringBuffer();
			FileReader fr = null;
			try {
				boolean externalStorageAvail = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				if (externalStorageAvail) {
					//get the SD card
					File sdCard = Environment.getExternalStorageDirectory();
					//check the directory is there
					File dir = new File (sdCard.getAbsolutePath() + "/");
					if (dir.exists()) {
				        //now get the file
				        File f = new File(dir, absolutePath);
				        if (f.exists()) {
				            //read the file into a string, 8k buffer
				        	int size = 8096;
				        	char[] buffer = new char[size];
				        	int len;
				        	fr = new FileReader(f);
				        	while (true) {
				        		len = fr.read(buffer);
				        		if (len == -1) {
				        			break;
				        		}
				        		sb.append(buffer,0,len);
				        	}
				        }
					}
					
				}
			} catch (Exception e) {
				//exception - just return what was read so far
			} finally {
				//close the stream on SD
				if (fr != null) {
					try {
						fr.close();
					} catch (Exception e2) {}
				}	
			}
			
			//get the contents of the String Buffer
			sdContents = sb.toString();
			
			return sdContents;
		}	
}
