package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The static fields hold the command-line values and the loaded properties for the whole run.
 */
public class driverTest {
	public static int thCnt;
	public static String tagRun, executedBy, executionType;
	//Props
	private static configReader configReader;
	public static Properties prop;
	
	public static void main(String[] args) throws InterruptedException, IOException  {
		driverTest dt = new driverTest();
		dt.trigger_execution(args);
	}
	
	/** 
	 * This method is to trigger the automation execution based on args given from CMD
	 * 
	 * @param args - Arguments given to trigger
	 * 
	 */
	public void trigger_execution(String[] args) throws InterruptedException, IOException {
		// At least three arguments are required. "s" gives one worker and "p" gives two. Any other
		// execution type keeps the default of one.
		tagRun = args[0];
		executedBy = args[1];
		executionType = args[2];
		
		ResultSet exe_bat_rs;
		int threadCnt = 1, noof_sce_toexecute = 0, sceCnt=0;
		boolean overallExeRunStatus = true;
		List<Thread> threads = new ArrayList<>();
		
		//Set Threadcount -- Serial or Parallel Execution
		if(executionType.toLowerCase().equals("s")) {
			threadCnt = 1;
		} else if(executionType.toLowerCase().equals("p")) {
			threadCnt = 2;
		}

		generic_library gnc_lib = new generic_library();
		exe_bat_rs = gnc_lib.init_execution(tagRun,executedBy);
		if(exe_bat_rs != null) {//If statement starts 
			
			try {//Try statement starts
				// In parallel mode thCnt starts at 0 so the increment at the top of the loop
				// brings it to 1. In serial mode it stays fixed at 1.
				if(threadCnt > 1) {
					thCnt = 0;
				} else if(threadCnt == 1) {
					thCnt = 1;
				}
				//Get no of rows in resultset
				exe_bat_rs.last();
				noof_sce_toexecute = exe_bat_rs.getRow();
				exe_bat_rs.first();
				
				if(noof_sce_toexecute > 0) {// If statement starts - check no of scenarios exist to execute
					
					//While statement - start - run till there is no scenarios to execute
					do {
						if(threadCnt > 1) {
							thCnt++;
						}
						sceCnt++;
						
						if(thCnt <= threadCnt) {
							String sce_id = exe_bat_rs.getString("SCN_ID");
							
							//ExtentReports
							ExtentReports testReport = ExtentReportNG.setupExtentReport(sce_id);
							scenarioExecutor sceExe = new scenarioExecutor(exe_bat_rs, testReport);
							Thread worker = new Thread(sceExe);
							worker.setName(sce_id);
							Thread.sleep(2000);
							worker.start();
							threads.add(worker);
							
							// isLast() is checked before next(), so the loop stops once the final
							// row has been handed to a worker.
							if(exe_bat_rs.isLast()) {
								overallExeRunStatus = false;
							}
							exe_bat_rs.next();
						} else {
							if(threadCnt > 1) {
								thCnt--;
							}
						}
							// Wait until a thread slot is free
							int running = 0;
							// Polls once a second until fewer than threadCnt workers are alive.
							// With threadCnt 1 this waits for each scenario to finish before the
							// next starts. With 2, a third start waits until one of two running
							// workers ends.
							do {
								running = 0;
								for (Thread thread : threads) {
									if (thread.isAlive()) {
										running++;
									}
								}
								Thread.sleep(1000);
							} while (running >= threadCnt);
							// This returns thCnt to 0 after each parallel iteration. The
							// alive-thread poll above is what limits how many run at once.
							if(threadCnt > 1) {
								thCnt--;
							}
					} while(overallExeRunStatus && (sceCnt < noof_sce_toexecute));
					
					// Every worker is joined before any report is built, so the reports cover all
					// scenarios.
					for (Thread thread : threads) {
						thread.join();
						System.out.println("All threads closed ");
					}
					
					// Order matters. The Dashboard link added by modifyExtentHTML points at
					// TestExecutionReport.html, which only exists after cucumberHTMLFileMover
					// renames overview-features.html.
					Date currentDate = new Date();
					Timestamp timestampStart = new Timestamp(currentDate.getTime());
					System.out.println(timestampStart+" - Automation Summary Report generation is in progess!!! ");
					
					// Cucumber Report
					CucumberReportGeneration.generateCucumberReport();	
					
					//Modify extend reports
					modifyExtentHTML();
					
					//Move Cucumber HTML reports to others folder
					cucumberHTMLFileMover();
					
					Date currentDateEnd = new Date();
					Timestamp timestampEnd = new Timestamp(currentDateEnd.getTime());
					System.out.println(timestampEnd+" - Automation Summary Report generated successfully!!! ");
					
				}// If statement ends - check no of scenarios exist to execute
				else{
					System.out.println("No scenarios to execute");
				}
			}//Try statement ends 
			catch (SQLException e) {
				e.printStackTrace();
			}
			
		} else {// If statement ends
			System.out.println("No scenario to execute...");
		}
		
	}
	
	/** 
	 * This method is to remove the search elements and add a dashboard link in extent-reports
	 * 
	 */
    public static void modifyExtentHTML() throws IOException {
        // Specify the directory containing the HTML files
        String scnHtmlFilesDirectory = "./reports/cucumber-html-reports/scenario_wise_reports/";

        // Create a File object representing the directory
        File directory = new File(scnHtmlFilesDirectory);

        // List all files with ".html" extension in the directory
        File[] htmlFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));

        // Check if any HTML files were found
        if (htmlFiles != null) {
            // Iterate through the HTML files and modify their content using jsoup
            for (File htmlFile : htmlFiles) {
                // listFiles gives null when the folder is missing, so nothing is changed. Each
                // file has its own try, so one unreadable file does not stop the rest.
                try {
                    // Read file content
                    Document document = Jsoup.parse(htmlFile, "UTF-8");

                    // Select and remove the specified elements
                    Elements searchElements = document.select("ul.nav-left li.search-box, ul.nav-left li.search-input");
                    searchElements.remove();

                    // Create a dynamic link based on the relative path from the current file
                    String relativePath = computeRelativePath(htmlFile, "./reports/cucumber-html-reports/TestExecutionReport.html");
                    // The link is relative so the reports still open when the folder is copied
                    // elsewhere. From scenario_wise_reports/x.html it comes out as
                    // "../TestExecutionReport.html".
                    String customLink = "<a href='" + relativePath + "' class='badge badge-primary'>Dashboard</a>";

                    // Add the custom link to the <ul> tag
                    Element navLeftUl = document.select("ul.nav-left").first();
                    // Jsoup wraps the fragment in a full document, so the anchor is selected back
                    // out of it.
                    Element customLinkElement = Jsoup.parse(customLink).select("a").first();
                    // A page without ul.nav-left is still rewritten, but gets no Dashboard link.
                    if (navLeftUl != null) {
                        navLeftUl.appendChild(customLinkElement);
                    }

                    String modifiedHtml = document.outerHtml();
                    // Write back the modified content to the same file
                    FileUtils.writeStringToFile(htmlFile, modifiedHtml, "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	/** 
	 * This method is to return relative path
	 * 
	 * @param sourceFile
	 * 	      destinationFile
	 * @return String - Relative path
	 * 
	 */
    public static String computeRelativePath(File sourceFile, String destinationFile) {
        // Both paths are made absolute because Path.relativize needs two paths of the same kind.
        String sourceDirectory = sourceFile.getParentFile().getAbsolutePath();
        String destinationDirectory = new File(destinationFile).getAbsolutePath();

        // Compare the directories and compute the relative path
        Path sourcePath = Paths.get(sourceDirectory);
        Path destinationPath = Paths.get(destinationDirectory);
        Path relativePath = sourcePath.relativize(destinationPath);

        // Replace backslashes with forward slashes
        return relativePath.toString().replace("\\", "/");
    }
	
	/** 
	 * This method is to move selected <.html> files
	 * 
	 */
    public static void cucumberHTMLFileMover() {
        // Specify the source directory containing HTML files
        String sourceDirectoryPath = "./reports/cucumber-html-reports/";

        // Specify the destination directory
        String destinationDirectoryPath = "./reports/cucumber-html-reports/others/";

        // Specify the file name to exclude from moving
        String excludedFileName = "overview-features.html";

        // Get a reference to the source directory
        Path sourceDirectory = Paths.get(sourceDirectoryPath);

        // Check if the source directory exists
        if (Files.exists(sourceDirectory) && Files.isDirectory(sourceDirectory)) {
            // Create a reference to the destination directory
            Path destinationDirectory = Paths.get(destinationDirectoryPath);

            // Create the destination directory if it doesn't exist
            if (!Files.exists(destinationDirectory)) {
                try {
                    Files.createDirectories(destinationDirectory);
                } catch (IOException e) {
                    System.err.println("Error creating the destination directory: " + e.getMessage());
                    // If the folder cannot be created, every report file stays where it is.
                    return;
                }
            }

            try (Stream<Path> listing = Files.list(sourceDirectory)) {
                // Get a list of all HTML files in the source directory (excluding the specified file)
                List<Path> htmlFiles = listing
                        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".html"))
                        .filter(path -> !path.getFileName().toString().equals(excludedFileName))
                        .collect(Collectors.toList());

                // Move each HTML file to the destination directory
                for (Path htmlFile : htmlFiles) {
                    // Any earlier TestExecutionReport.html also ends in .html, so it is moved to
                    // others before the rename below.
                    Path destinationPath = destinationDirectory.resolve(htmlFile.getFileName());
                    Files.move(htmlFile, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                }
                
                // Rename the excluded file within the source directory
                Path excludedFilePath = sourceDirectory.resolve(excludedFileName);
                Path newFilePath = sourceDirectory.resolve("TestExecutionReport.html");
                // If overview-features.html is absent this throws after the other files have
                // already moved, and the catch below only logs it.
                Files.move(excludedFilePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);

            } catch (IOException e) {
                System.err.println("Error moving files: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.err.println("Source directory does not exist or is not a directory.");
        }
    }

	/** 
	 * This method is to back up and clean the report folder
	 * 
	 */
	public static void reportFolderCleanup() throws IOException {
		
		Date currentDate = new Date();
		Timestamp timestampStart = new Timestamp(currentDate.getTime());
		System.out.println(timestampStart+" Backup report folders and files started");
		
		//Code to clean resource report folder
		String reportFolderPath = "./reports/";
		File reportFolder = new File(reportFolderPath);
		
		// The whole ./reports folder is copied, then deleted together with the folder itself.
		// mkdirs recreates it empty.
		if (reportFolder.exists()) {
			backupAndDeleteFolder(reportFolderPath);
        }
		
		reportFolder.mkdirs();
		cleanUpOldBackups();
		
		Date currentDateEnd = new Date();
		Timestamp timestampEnd = new Timestamp(currentDateEnd.getTime());
		System.out.println(timestampEnd+" Backup report folders and files completed");
	}
	
	/** 
	 * This method is to backup 
	 * 
	 */
	public static void backupAndDeleteFolder(String reportFolder) throws IOException {
		// Backup names resolve to the second. Two runs in the same second share one backup folder
		// and their copies merge.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		
		//Create a new backup Folder
        String backupFolderPath = "./reports_backup/backup_" + sdf.format(date);
        Files.createDirectories(Paths.get(backupFolderPath));
        
        //Clean and delete old json folder
		File jsonFolder = new File(reportFolder);
		if(jsonFolder.exists()) {
			// The copy finishes before anything is deleted, so a failed copy leaves the reports in
			// place.
			FileUtils.copyDirectory(jsonFolder, new File(backupFolderPath, jsonFolder.getName()));
			deleteFolderContents(reportFolder);
		}
	}

	/**
	 * Recursive, and it removes the folder itself as well as its contents. The results of delete()
	 * are not checked.
	 */
	private static void deleteFolderContents(String folderPath) throws IOException {
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolderContents(file.getAbsolutePath());
			} else {
		        file.delete();
		    }
		}
		folder.delete();
	}

	/** 
	 * This method is to clean backups
	 * 
	 */
	public static void cleanUpOldBackups() throws IOException {
		//	Clean Old Backups
		String backupFolderPath = "./reports_backup/";
		FilenameFilter backupFolderFilter = (dir, name) -> name.startsWith("backup_");
		
        File backupFolder = new File(backupFolderPath);
        File[] backupFolders = backupFolder.listFiles(backupFolderFilter);
        
        if (backupFolders != null) {
            // Convert the array to a List and sort the backup folders based on date (newest first)
            List<File> backupFoldersList = new ArrayList<>(Arrays.asList(backupFolders));
            // Sorted newest first by lastModified, so the loop below keeps the first backupNo
            // entries.
            backupFoldersList.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

            // Load Properties
    		configReader = new configReader();
    		prop = configReader.init_prop();
			// With 5 backups and noofreportbackups=3, indexes 3 and 4 are deleted. A value of 0
			// deletes every backup, and a value at or above the count deletes none.
			int backupNo = Integer.parseInt(prop.getProperty("noofreportbackups"));
            
            // Iterate through the sorted list and keep only the most recent '${backupNo}' backup folders
            for (int i = backupNo; i < backupFoldersList.size(); i++) {
                // Delete the old backup folder
                deleteFolderContents(backupFoldersList.get(i).getAbsolutePath());
                System.out.println("Backup folder deleted: " + backupFoldersList.get(i).getAbsolutePath());
            }
        } else {
            System.out.println("No backup folders found.");
        }
	}

}
