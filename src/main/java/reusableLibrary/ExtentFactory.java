/*
 * A single shared instance hands each thread its own ExtentTest through a ThreadLocal, so
 * concurrent scenarios never log into each other's test; each thread sets its test, reads it while
 * logging, and removes it when done.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentTest;

/**
 * Holds the current scenario's ExtentTest per thread, as two scenarios run at once in p mode.
 */
public class ExtentFactory {

	private static final ExtentFactory instance = new ExtentFactory();
	private final ThreadLocal<ExtentTest> extent = new ThreadLocal<>();

	private ExtentFactory() {
	}

	public static ExtentFactory getInstance() {
		return instance;
	}

	public ExtentTest getExtent() {
		return extent.get();
	}

	public void setExtent(ExtentTest extentTestObject) {
		extent.set(extentTestObject);
	}

	/**
	 * Clears only the calling thread's value, so a reused thread does not carry over a finished
	 * scenario's test.
	 */
	public void removeExtentObject() {
		extent.remove();
	}
}
