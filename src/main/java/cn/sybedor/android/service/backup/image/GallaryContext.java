/*
 * Keeps a gallery sync timestamp as a string in memory and saves it in a small private XML file.
 * The constructor writes the file with the default "0" if it does not exist yet. readContext loads
 * the timestamp from the file. setSyncTimestamp changes only the in-memory value until saveContext
 * deletes the file and writes it again from the template.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class GallaryContext {
	static final String GALLARY_FILE = "gallary_context.xml";
	/**
	 * The root's first child node must be the timestamp element, because readContext reads item(0)
	 * without looking at names.
	 */
	static final String GALLARY_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<context>"
			+ "<timestamp>%s</timestamp>"
			+ "</context>";

	String mTimestamp = "0";
	DocumentBuilder mXmlBuilder = null;
	Context mContext = null;

	public GallaryContext(Context context) {
		mContext = context;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			mXmlBuilder = factory.newDocumentBuilder();
			// Opens and closes the file only to test that it exists; a FileNotFoundException
			// triggers writing a fresh one that holds the current "0".
			mContext.openFileInput(GallaryContext.GALLARY_FILE).close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			createContext();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setSyncTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	/**
	 * Overwrites the file with the in-memory timestamp; errors are printed and not reported to the
	 * caller.
	 */
	public void createContext() {
		try {
			OutputStream os = mContext.openFileOutput(GALLARY_FILE, Context.MODE_PRIVATE);
			try {
				String xml = String.format(GALLARY_TEMPLATE, mTimestamp);
				os.write(xml.getBytes());
			} finally {
				os.close();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Boolean readContext() {
		Boolean result = false;
		try {
			InputStream is = mContext.openFileInput(GALLARY_FILE);
			try {
				Document doc = mXmlBuilder.parse(is);
				// Takes the text of the root's first child; an empty element or a different layout
				// throws, and the method returns false with mTimestamp unchanged.
				mTimestamp = doc.getDocumentElement().getChildNodes().item(0)
						.getFirstChild().getNodeValue();
				result = true;
			} finally {
				is.close();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true even when createContext failed, because that method catches its own
	 * IOExceptions.
	 */
	public Boolean saveContext() {
		Boolean result = false;
		try {
			mContext.deleteFile(GALLARY_FILE);
			createContext();
			result = true;
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		return result;
	}
}
