/*
 * Downloads every RSS feed listed in the app's string-array resources and turns each feed item
 * into an RssBean whose sHtml is a ready-to-display HTML fragment. downloadAllRssFeed replaces the
 * static rssbeans list, then for each feed downloads rss.xml and hands the file to parse. parse
 * opens a pull parser and descends through readRss, readChannel and readItem, and readItem appends
 * one bean per item to that shared list. Feeds are handled one after another because they share
 * the single rss.xml file, and readItem needs rssbeans to exist before it runs.
 */
package com.calmenia.mbc.data;

import android.content.Context;
import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssBean {
	// We don't use namespaces
	private static final String ns = null;
	/**
	 * Filled by readItem and replaced on every downloadAllRssFeed call, so a list returned by an
	 * earlier call is no longer the one being filled.
	 */
	private static ArrayList<RssBean> rssbeans;

	public String  sThemeName;
	/**
	 * Receives nRss from downloadAllRssFeed, which is the feed's index in the resource arrays.
	 */
	public int     nThemeIcon;
	public String  sTitle;
	public String  sThemeColor;
    public Date    date;
    /**
     * HTML built by readItem: a coloured bold title, a rule, then the item content.
     */
    public String  sHtml;
    public String  sLink;
       
    public RssBean (String ThemeName, int ThemeIcon, String Title, Date Date, 
    		        String Html, String Link, String ThemesColor)
    {
       sThemeName = ThemeName;
       nThemeIcon = ThemeIcon;
       sTitle = Title;
       sThemeColor = ThemesColor;
       date = Date;
       sHtml = Html;
       sLink = Link;
    }
    
    /**
     * Returns null when offline and otherwise a list that may be empty. A feed that fails to
     * download or parse is skipped silently, but any items it added before failing stay in the
     * list.
     */
    public static ArrayList<RssBean> downloadAllRssFeed(Context context)
    {
  		if (Utils.isOnline() == false)
  			return null;
  		
  		rssbeans = new ArrayList<RssBean>();
  		
  		// The six arrays are read in parallel by index. Each must have at least as many entries as
  		// rss_theme_url, or the lookups below throw outside the try.
  		String[] asRssThemeUrl = context.getResources().getStringArray(R.array.rss_theme_url);
  		String[] asRssThemeName = context.getResources().getStringArray(R.array.rss_theme_name);
  		String[] asEncodage = context.getResources().getStringArray(R.array.rss_encoding);
  		String[] asDateFormat = context.getResources().getStringArray(R.array.rss_date_format);
  		String[] asContentTag = context.getResources().getStringArray(R.array.rss_content_tag);
  		String[] asRssThemeColor = context.getResources().getStringArray(R.array.rss_theme_color);
  		
    	for (int nRss=0; nRss<asRssThemeUrl.length; nRss++)
    	{
    		String sRssUrl  = asRssThemeUrl[nRss];
    		String sRssName = asRssThemeName[nRss];
    		String sEncodage = asEncodage[nRss];
    		String sDateFormat = asDateFormat[nRss];
    		String sContentTag = asContentTag[nRss];
    		String sRssColor = asRssThemeColor[nRss];
    		
    		// Every feed uses the same rss.xml path, so each file is parsed before the next
    		// download overwrites it.
    		File file = new File(Session.getCurrentPictureFolder() + "/rss.xml");
    		try
    		{
    			Utils.downloadFileFromWeb(sRssUrl, "rss.xml", null, 0, 0, 0);
	    		parse(new FileInputStream(file.getAbsolutePath()), 
	    			  sRssName, nRss, sEncodage, sDateFormat, sContentTag, sRssColor);
    		}
    		catch (Exception ee)
    		{
    		}
    	}
    	return rssbeans;
    }
	
	private static void parse(InputStream in, String pThemeName, int pThemeIcon, 
			                  String sEncodage, String sDateFormat, String sContentTag, 
			                  String sThemeColor) throws XmlPullParserException, IOException 
	{
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            
            // Uses the per-feed encoding name from rss_encoding to decode the stream.
            parser.setInput(in, sEncodage);
            
            // Moves to the root start tag, which readRss requires to be rss.
            parser.nextTag();
            readRss(parser,pThemeName,sDateFormat,pThemeIcon,sContentTag,sThemeColor);
        } finally 
        {
            // Closes the stream both on success and on any parse failure.
            in.close();
        }
    }	

	public static void readRss(XmlPullParser parser, String pThemeName, String pDateFormat,
			                   int pThemeIcon, String pContentTag, String pThemeColor)  
			                   throws XmlPullParserException, IOException 
	{
        // Throws XmlPullParserException if the root is not rss. The loop runs until the end tag of
        // rss, and each child is either read as a channel or skipped whole.
        parser.require(XmlPullParser.START_TAG, ns, "rss");
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
 
            if (name.equals("channel")) 
            {
            	readChannel(parser,pThemeName,pDateFormat,pThemeIcon,pContentTag,pThemeColor);
            } 
            else 
            {
                skip(parser);
            }
        }  
    }
	
	public static void readChannel (XmlPullParser parser, String pThemeName, String pDateFormat,
			                        int pThemeIcon, String pContentTag, String pThemeColor)  
	                                throws XmlPullParserException, IOException 
	{
        parser.require(XmlPullParser.START_TAG, ns, "channel");
        // Counts the items read. Once the count passes 12, every later start tag is skipped before
        // the item test, so a channel yields at most 13 beans; for example, 20 items give 13.
        int nNbItems = 0;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
        	// After skip the parser sits on the matching end tag, so the following check continues
        	// instead of reading it.
        	if (nNbItems >12 && parser.getEventType() == XmlPullParser.START_TAG)
        		skip(parser);
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
 
            if (name.equals("item")) 
            {
            	readItem(parser,pThemeName,pDateFormat,pThemeIcon,pContentTag,pThemeColor);
            	nNbItems++;
            } 
            else 
            {
                skip(parser);
            }
        }  
    }
	
	public static void readItem (XmlPullParser parser, String pThemeName, String pDateFormat,
			                     int pThemeIcon, String pContentTag, String pThemeColor)
			                     throws XmlPullParserException, IOException 
	{
        parser.require(XmlPullParser.START_TAG, ns, "item");
        // These defaults mean a missing title, link or content tag yields an empty string, and a
        // missing or unparsable pubDate yields a null date.
        String title = "";        
        String link = "";
        Date date = null;
        String content = "";
        
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the title tag
            if (name.equals("title")) 
            {
                parser.require(XmlPullParser.START_TAG, ns, "title");
                title = readText(parser);
                parser.require(XmlPullParser.END_TAG, ns, "title");
            } 
            else if (name.equals("link")) 
            {
                parser.require(XmlPullParser.START_TAG, ns, "link");
                link = readText(parser);
                parser.require(XmlPullParser.END_TAG, ns, "link");
            } 
            else if (name.equals(pContentTag)) 
            {
                parser.require(XmlPullParser.START_TAG, ns, pContentTag);
                content = readText(parser);
                parser.require(XmlPullParser.END_TAG, ns, pContentTag);
            } 
            else if (name.equals("pubDate")) 
            {
                parser.require(XmlPullParser.START_TAG, ns, "pubDate");
                String sPubDate = readText(parser);
                // An empty format leaves date null. The parse uses the device's default locale, so
                // month and day names are read in that locale's language.
                if (pDateFormat.length() > 0)
                {
                	date = null;
                	try
                	{
                		date = new SimpleDateFormat(pDateFormat, Locale.getDefault()).parse(sPubDate);
                	}
                	catch (ParseException pe)
                	{
                	}
                }
                parser.require(XmlPullParser.END_TAG, ns, "pubDate");
            } 
            else 
            {
                skip(parser);
            }
        }  
        // The title's prefix picks the colour: "INFO x" gives red and "FAQ x" gives blue, while
        // anything else, including "x INFO", gives black.
        String sColorTitle = "black";
        if (title.indexOf("INFO") == 0)
        	sColorTitle = "red";
        else if (title.indexOf("FAQ") == 0)
        	sColorTitle = "blue";
        
        String sContent = "<B><FONT color=" + sColorTitle + ">" + title + "</FONT></B>";
        sContent += "<HR><BR>";
        // Each "|" becomes a list break, so "a|b" yields "a<BR><BR><LI> b".
        content = content.replace("|", "<BR><BR><LI> ");
        sContent += content;
        rssbeans.add(new RssBean(pThemeName,pThemeIcon,title,date,
        		                 sContent,link,pThemeColor));
    }
	
	// Extracts the contents of a text tag
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // For an empty element next returns the end tag, so "" is returned and the parser already
        // sits on the end tag the caller requires.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) 
        {
            result = parser.getText();
            // Leaves the parser on the element's end tag. If a child tag follows the text, the
            // caller's END_TAG require throws.
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Precondition: the parser is on a start tag. Consumes the whole element, counting depth so
     * nested children are skipped too, and returns positioned on the matching end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
