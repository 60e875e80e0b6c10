/*
 * Builds a configured Selenium WebDriver. The constructor reads the page-load and implicit-wait
 * timeouts from configReader.prop and stores them. init_driver then picks a browser by name,
 * points that browser's driver-executable system property at ./web_drivers and starts the browser.
 * It then clears cookies, maximizes the window and applies both stored timeouts, so the
 * constructor must succeed before init_driver is called.
 */
package reusableLibrary;

import java.time.Duration;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;

public class driverFactory {	
	/**
	 * Holds the driver created by the latest init_driver call; each call replaces it, and the same
	 * instance is returned.
	 */
	public WebDriver tlDriver;
	private int pageloadtimeout, implicitlywait;
	
	/**
	 * Both properties must parse as whole numbers of seconds, or Integer.parseInt throws
	 * NumberFormatException and no factory is built.
	 */
	public driverFactory() {
		// Read configuration
		this.pageloadtimeout = Integer.parseInt(configReader.prop.getProperty("pageLoadTimeout").toString());
		this.implicitlywait = Integer.parseInt(configReader.prop.getProperty("implicitlyWait").toString());
	}
	
	/** 
	 * This method is to initialize driver based on browser
	 * 
	 * @param browser - Selected browser
	 * 
	 */
	public WebDriver init_driver(String browser) {
		System.out.println("Selected browser is " + browser);
		// Matching is exact and case-sensitive, so "Chrome" goes to the default branch; a null
		// browser throws NullPointerException from the switch.
		switch (browser) {
		case "chrome":
			ChromeOptions chrOptions = new ChromeOptions();
			chrOptions.setAcceptInsecureCerts(true);
			chrOptions.addArguments("--remote-allow-origins=*");
			System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			tlDriver = new ChromeDriver(chrOptions);
			break;

			case "firefox":
			FirefoxOptions ffOptions = new FirefoxOptions();
			ffOptions.setAcceptInsecureCerts(true);
			System.setProperty("webdriver.gecko.driver", "./web_drivers/geckodriver.exe");
			tlDriver = new FirefoxDriver(ffOptions);
			break;
			
			case "ie":
			InternetExplorerOptions ieOptions = new InternetExplorerOptions();
			System.setProperty("webdriver.ie.driver", "./web_drivers/IEDriverServer.exe");
			tlDriver = new InternetExplorerDriver(ieOptions);
			break;
			
			case "edge":
			EdgeOptions edgeOptions = new EdgeOptions();
			edgeOptions.setAcceptInsecureCerts(true);
			System.setProperty("webdriver.edge.driver", "./web_drivers/msedgedriver.exe");
			tlDriver = new EdgeDriver(edgeOptions);
			break;
			
			// Unknown names fall back to Chrome, but without the --remote-allow-origins argument
			// that the chrome case adds.
			default:
				ChromeOptions options = new ChromeOptions();
				options.setAcceptInsecureCerts(true);
				System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
				tlDriver = new ChromeDriver(options);
				break;
		}
			
	    /** * delete all cookies ***/
	    tlDriver.manage().deleteAllCookies();
	        
		tlDriver.manage().window().maximize();
		// Both timeouts are in seconds; for example implicitlyWait=10 lets each element lookup
		// keep retrying for up to ten seconds before it fails.
		tlDriver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(pageloadtimeout));
		tlDriver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitlywait));
		tlDriver.manage().timeouts().getPageLoadTimeout();
		return tlDriver;
	
	}
}
