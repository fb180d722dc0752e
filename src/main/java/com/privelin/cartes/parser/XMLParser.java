/*
 * Reads XML documents from an InputStream and turns them into rows of the app's content provider,
 * plus alarms and one preference value. Each public parse method builds a SAX reader with external
 * entities turned off and gives it one inner handler. Each handler gathers one Hashtable per
 * record element as tags open and close, and turns them into insert or update operations in
 * dbOperations only in endDocument. The parse method then sends that list through applyBatch.
 * Calls on one XMLParser must not overlap, because every handler and parse method shares the same
 * dbOperations list.
 */
package com.privelin.cartes.parser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.privelin.cartes.AlarmReceiver;
import com.privelin.cartes.database.Cards;
import com.privelin.cartes.database.Catalogue;
import com.privelin.cartes.database.Envois;
import com.privelin.cartes.database.Events;
import com.privelin.cartes.database.Sent;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the server XML feeds into ContentProviderOperations and applies them in one batch on the
 * InterContentProvider. dbOperations is emptied at the start of each parse call, so a call applies
 * only its own document's operations.
 */
public class XMLParser
{
	/**
	 * Used for the content resolver, the shared preferences and the alarm service; the inner
	 * handlers reach it too.
	 */
	private final Context ctx;
	/**
	 * Filled by the parse methods (table deletes) and by each handler's endDocument, then read by
	 * applyBatch in the same parse call.
	 */
	ArrayList<ContentProviderOperation> dbOperations;
	
    public XMLParser(Context ctx)
    {
    	this.ctx = ctx;
    	dbOperations = new ArrayList<ContentProviderOperation>();
    }
	    
    /**
     * Fills the cards table from the r entries of a selection document, each stored with parent_id
     * "selection". The delete queued first carries no selection and runs ahead of the inserts in
     * the same batch.
     */
    public void parseSelectionXML(InputStream stream)
    { 
    	dbOperations.clear();
    	ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Cards.CARDS_CONTENT_URI);
		dbOperations.add(b.build());
    
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		// With both features off, the reader does not fetch or expand entities declared
      		// outside the document.
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		SelectionHandler handler = new SelectionHandler();
      		xr.setContentHandler(handler);
        
      		// SAX calls endDocument before parse returns, so the handler's operations are already
      		// in dbOperations when applyBatch runs. If parsing throws, applyBatch is skipped and
      		// the queued delete is never sent either.
      		xr.parse(new InputSource(stream));
      		
      		// The authority string must match the provider's. Exceptions from here and from
      		// parsing are only printed, so the caller cannot tell whether anything was stored.
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Fills the catalogue table from c entries, giving each row this parent_id, or "" when it is
     * null.
     */
    public void parseCatalogueXML(InputStream stream, String parent_id)
    {
    	dbOperations.clear();
    	// Queued before the handler adds inserts, so the inserts come after it in the batch order.
    	ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Catalogue.CATALOGUE_CONTENT_URI);
		dbOperations.add(b.build());
    	
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		CatalogueHandler handler = new CatalogueHandler(parent_id);
      		xr.setContentHandler(handler);
        
      		xr.parse(new InputSource(stream));
      		
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e){e.printStackTrace();}
    }
    
    /**
     * No delete is queued, so existing cards are kept, and CardsHandler updates or inserts each
     * entry by id, under parent_id when one is given.
     */
    public void parseCardsXML(InputStream stream, String parent_id)
    {
    	// CardsHandler runs its lookups during endDocument, before this batch is applied, so its
    	// choice between update and insert reflects the rows stored at parse time.
    	dbOperations.clear();
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		CardsHandler handler = new CardsHandler(parent_id);
      		xr.setContentHandler(handler);
        
      		xr.parse(new InputSource(stream));
      		
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e){e.printStackTrace();}
    }

    /**
     * Only inserts are queued, and every row gets the given email.
     */
    public void parseSentCardXML(InputStream stream, String email)
    {
    	dbOperations.clear();
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		SentCardHandler handler = new SentCardHandler(email);
      		xr.setContentHandler(handler);

      		xr.parse(new InputSource(stream));
      		
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e){e.printStackTrace();}
    }

    /**
     * Fills the queued-cards table from c entries after a delete on its URI with no selection, in
     * the same style as the catalogue and event methods.
     */
    public void parseQueuedCardsXML(InputStream stream)
    {
    	dbOperations.clear();
    	ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Envois.ENVOIS_CONTENT_URI);
		dbOperations.add(b.build());
    	
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		QueuedCardsHandler handler = new QueuedCardsHandler();
      		xr.setContentHandler(handler);
        
      		xr.parse(new InputSource(stream));
      		
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e){e.printStackTrace();}
    }
    
    /**
     * Alarms are scheduled in EventsHandler.endDocument, which runs before applyBatch, so they are
     * set even if the batch later fails.
     */
    public void parseEventsXML(InputStream stream)
    {
    	dbOperations.clear();
    	ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Events.EVENTS_CONTENT_URI);
		dbOperations.add(b.build());
    	
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		EventsHandler handler = new EventsHandler();
      		xr.setContentHandler(handler);
        
      		xr.parse(new InputSource(stream));
      		
      		ctx.getContentResolver().applyBatch("com.privelin.cartes.database.InterContentProvider", dbOperations);
      	}catch (Exception e){e.printStackTrace();}
    }
    
    /**
     * Writes no rows and leaves dbOperations alone. RemainingHandler stores its result straight
     * into shared preferences.
     */
    public void parseRemainingXML(InputStream stream)
    {
    	try {
      		SAXParserFactory spf = SAXParserFactory.newInstance();
      		SAXParser sp = spf.newSAXParser();
      		XMLReader xr = sp.getXMLReader();
      		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        
      		RemainingHandler handler = new RemainingHandler();
      		xr.setContentHandler(handler);
        
      		xr.parse(new InputSource(stream));
      	}catch (Exception e){e.printStackTrace();}
    }
    
    /**
     * For every p element, stores its n attribute as an int under facebook_remaining in the
     * appSettings preferences, so the last p wins.
     */
    class RemainingHandler extends DefaultHandler
    {
    	public void startDocument() throws SAXException {}
    	public void endDocument() throws SAXException {}
    	public void characters(char[] ch, int start, int length) {}
    
    	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    		if (localName.equalsIgnoreCase("p")) {
    			SharedPreferences sp = ctx.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
    			SharedPreferences.Editor e = sp.edit();
    			// A missing or non-numeric n makes parseInt throw NumberFormatException. That ends
    			// the parse, and parseRemainingXML catches and prints it.
    			e.putInt("facebook_remaining", Integer.parseInt(atts.getValue("n")));
    			// commit writes synchronously on the parsing thread.
    			e.commit();
    		}
    	}
    	
    	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {}
    }
    
    /**
     * Reads e elements: attributes d, c and nsc become id, cat_id and nb_subcat, and child
     * elements l and d become name and date. Each gathered event becomes an insert and possibly an
     * alarm.
     */
    class EventsHandler extends DefaultHandler
    {
		Boolean currentElement = false;
		String currentValue = null;
		/**
		 * Record being built. The child elements l and d must sit inside an e, otherwise this is
		 * null and put throws.
		 */
		Hashtable<String, String> currHash;
		ArrayList<Hashtable<String, String>> data;
	   
		public EventsHandler() {
			data = new ArrayList<Hashtable<String, String>>();
		}
	   
		public void startDocument() throws SAXException {}
		
		public void endDocument() throws SAXException {
			ContentValues cv = new ContentValues();
			
			for (Hashtable<String, String> hash : data) {
				// cv is reused for every row, so it is cleared to keep one event's keys out of the
				// next.
				cv.clear();
				for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
		        {
					String key = key_enum.nextElement();
					cv.put(key, hash.get(key));
				}
				
				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Events.EVENTS_CONTENT_URI);
				b.withValues(cv);
				dbOperations.add(b.build());
				
				// On programme la réception d'une alarme 3 jours avant chaque évènement
				AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(ctx, AlarmReceiver.class);
				// The receiver gets the event's name under "event".
				intent.putExtra("event", cv.getAsString("name"));
				// Each event has its own notification id and PendingIntent (its place in the feed),
				// whose extras are updated when the feed is read again.
				int place = data.indexOf(hash);
				// indexOf compares Hashtables by content, so the third entry gets 2. Two entries
				// with identical fields both get the first one's index and share one
				// PendingIntent.
				intent.putExtra("NotifID", place);
				// The request code is the place, so each index maps to its own PendingIntent.
				// FLAG_UPDATE_CURRENT swaps in the new extras, and FLAG_ONE_SHOT lets it fire only
				// once.
				PendingIntent sender = PendingIntent.getBroadcast(ctx, place, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Drops any alarm set earlier for this PendingIntent, so an event that is now too
				// close or past keeps no earlier alarm.
				try{ am.cancel(sender); }catch(Exception e) {}
				
				// Starts at the current time and only moves if the date parses.
				Calendar cal= Calendar.getInstance();
				SimpleDateFormat curFormater = new SimpleDateFormat ("dd/MM/yyyy");
				try{
					// The date is read from id, which holds the e element's d attribute, not the
					// child d text stored as date. It is read as day/month/four-digit year at
					// local midnight.
					Date dateObj = curFormater.parse(cv.getAsString("id"));
					cal.setTime(dateObj);
				}
				catch(ParseException e){e.printStackTrace();}
				
				// 259200000 ms is 3 × 24 × 3600 × 1000, or three days. The alarm is set only if
				// that point is still ahead. When parsing failed, cal is about now, so now < now −
				// 3 days is false and no alarm is set.
				if(Calendar.getInstance().getTimeInMillis() < (cal.getTimeInMillis()-259200000))
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()-259200000, sender);
			}
		}
	   
		/**
		 * currentValue is reset at every opening tag, so at a leaf element's end tag it holds only
		 * that element's text.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currentValue = "";
			if (localName.equalsIgnoreCase("e")) {
				currHash = new Hashtable<String, String>();
				currHash.put("id", atts.getValue("d"));
				currHash.put("cat_id", atts.getValue("c"));
				currHash.put("nb_subcat", atts.getValue("nsc"));
			}
		} 
		  
		/**
		 * Each piece of text is added to the element's text, started empty in startElement. The
		 * endElement of a child element reads it.
		 */
		public void characters(char[] ch, int start, int length) {
			currentValue += new String(ch, start, length);
			currentElement = false;
		}  
		  
		/**
		 * Here d is a child element whose text becomes date. This is separate from the d attribute
		 * of e read in startElement.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("l")) {
				currHash.put("name", currentValue);
			}
			else if (localName.equalsIgnoreCase("d")) {
				currHash.put("date", currentValue);
			}
			if (localName.equalsIgnoreCase("e")) {
				data.add(currHash);
			}
	    }
    }
    
    /**
     * Reads c elements, taking attributes i and k plus the constructor's email. Text is not
     * stored, and each record becomes an insert into the sent table.
     */
    class SentCardHandler extends DefaultHandler
    {
    	private final String email;
    	Boolean currentElement = false;
    	String currentValue = null;
    	Hashtable<String, String> currHash;
		ArrayList<Hashtable<String, String>> data;
   
    	public SentCardHandler(String email) {
    		this.data = new ArrayList<Hashtable<String, String>>();
    		this.email = email;
    	}
   
    	public void startDocument() throws SAXException {}
    
    	public void endDocument() throws SAXException {
    		ContentValues cv = new ContentValues();
		
    		for (Hashtable<String, String> hash : data) {
    			// cv is not cleared, but each row puts the same three keys (id, key, email), so
    			// every value is overwritten.
    			for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
    			{
    				String key = key_enum.nextElement();
    				cv.put(key, hash.get(key));
    			}
			
    			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Sent.SENT_CONTENT_URI);
				b.withValues(cv);
				dbOperations.add(b.build());
    		}
    	}
   
    	/**
    	 * Hashtable rejects null values, so a c missing i or k throws NullPointerException here.
    	 * The parse ends and nothing is applied.
    	 */
    	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    		if (localName.equalsIgnoreCase("c")) {
    			currHash = new Hashtable<String, String>();
    			currHash.put("id", atts.getValue("i"));
    			currHash.put("key", atts.getValue("k"));
    			currHash.put("email", email);
    		}
    	}
		  
    	public void characters(char[] ch, int start, int length) {
    		currentValue = new String(ch, start, length);
    		currentElement = false;
    	}
		
    	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    		if (localName.equalsIgnoreCase("c")) {
    			data.add(currHash);
    		}
    	}
    }

    /**
     * Reads c elements with attributes i and k and child elements l, d and e, which become name,
     * date and email. Here e is an email field, unlike in EventsHandler.
     */
    class QueuedCardsHandler extends DefaultHandler
    {
    	Boolean currentElement = false;
    	String currentValue = null;
    	Hashtable<String, String> currHash;
	   	ArrayList<Hashtable<String, String>> data;
	   
	   	public QueuedCardsHandler() {
			data = new ArrayList<Hashtable<String, String>>();
		}
	   
	   	public void startDocument() throws SAXException {}
		
	   	public void endDocument() throws SAXException {
			ContentValues cv = new ContentValues();
			
			for (Hashtable<String, String> hash : data) {
				cv.clear();
				for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
		        {
					String key = key_enum.nextElement();
					cv.put(key, hash.get(key));
				}
				
				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Envois.ENVOIS_CONTENT_URI);
				b.withValues(cv);
				dbOperations.add(b.build());
			}
		}
	   
	   	/**
	   	 * Missing i or k gives a null value, which Hashtable.put rejects with
	   	 * NullPointerException, so nothing is applied.
	   	 */
	   	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currentValue = "";
			if (localName.equalsIgnoreCase("c")) {
				currHash = new Hashtable<String, String>();
				currHash.put("id", atts.getValue("i"));
				currHash.put("key", atts.getValue("k"));
			}
		} 
		  
	   	public void characters(char[] ch, int start, int length) {
			currentValue += new String(ch, start, length);
			currentElement = false;
		}  
		  
	   	/**
	   	 * Child elements must sit inside a c, since currHash is only created there.
	   	 */
	   	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("l")) {
				currHash.put("name", currentValue);
			}
			else if (localName.equalsIgnoreCase("d")) {
				currHash.put("date", currentValue);
			}
			else if (localName.equalsIgnoreCase("e")) {
				currHash.put("email", currentValue);
			}
			if (localName.equalsIgnoreCase("c")) {
				data.add(currHash);
			}
	    }
    }
    
    /**
     * Reads r elements into Cards rows. Cards already stored under the same id (and the same parent,
     * when one is given) are updated and the rest are inserted.
     */
    class CardsHandler extends DefaultHandler
    {
    	Boolean currentElement = false;
    	String currentValue = null;
    	Hashtable<String, String> currHash;
	   	ArrayList<Hashtable<String, String>> data;
	   	String parent_id;
	   
	   	public CardsHandler(String parent_id) {
			data = new ArrayList<Hashtable<String, String>>();
			this.parent_id = parent_id;
		}
	   
	   	public void startDocument() throws SAXException {}
		
	   	public void endDocument() throws SAXException {
			ContentValues cv = new ContentValues();

			for (Hashtable<String, String> hash : data) {
				cv.clear();
				for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
				{
					String key = key_enum.nextElement();
					cv.put(key, hash.get(key));
				}

				// Dans tous les cas, on commence par récupérer la carte dans la BD, sous son parent
				// s'il est donné
				String selection = parent_id==null ? "id = ?" : "id = ? AND parent_id = ?";
				// The same selection and arguments are used for the lookup and for the update, so
				// the update touches exactly the rows the query found.
				String[] selectionArgs = parent_id==null ? new String[]{cv.getAsString("id")} : new String[]{cv.getAsString("id"), parent_id};

				// The query sees only stored rows, not operations queued earlier in this batch. If
				// a document lists one new id twice, both entries get inserts.
				Cursor c = ctx.getContentResolver().query(Cards.CARDS_CONTENT_URI, Cards._FULL_PROJECTION, selection, selectionArgs, null);
				// Si elle existe, on la met à jour
				if (c.moveToFirst())
				{
					// The update writes every gathered value, including id and parent_id, which
					// match the selection anyway.
					ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Cards.CARDS_CONTENT_URI);
					b.withSelection(selection, selectionArgs);
					b.withValues(cv);
					dbOperations.add(b.build());
				}
				// Si elle n'existe pas, on ajoute la carte complète
				else
				{
					ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Cards.CARDS_CONTENT_URI);
					b.withValues(cv);
					dbOperations.add(b.build());
				}
				// A cursor is opened for each entry and closed before the next.
				c.close();
			}
		}
	   
	   	/**
	   	 * Reads r elements with attributes i and k. The child elements l, t, p, u and m become
	   	 * name, url_mini, url_img, url_fiche and url_video.
	   	 */
	   	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currentValue = "";
			if (localName.equalsIgnoreCase("r")) {
				currHash = new Hashtable<String, String>();
				currHash.put("id", atts.getValue("i"));
				currHash.put("key", atts.getValue("k"));
				// Guarded because Hashtable rejects null values. Without a parent, rows carry no
				// parent_id and the lookup matches on id alone.
				if(parent_id!=null) currHash.put("parent_id", parent_id);
			}
		} 
		  
	   	public void characters(char[] ch, int start, int length) {
			// Appended rather than assigned, because SAX may deliver one element's text in several
			// characters calls.
			currentValue += new String(ch, start, length);
			currentElement = false;
		}  
		  
	   	/**
	   	 * A child element ending outside any r finds currHash null and throws.
	   	 */
	   	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("l")) {
				currHash.put("name", currentValue);
			}
			else if (localName.equalsIgnoreCase("t")) {
				currHash.put("url_mini", currentValue);
			}
			else if (localName.equalsIgnoreCase("p")) {
				currHash.put("url_img", currentValue);
			}
			else if (localName.equalsIgnoreCase("u")) {
				currHash.put("url_fiche", currentValue);
			}
			else if (localName.equalsIgnoreCase("m")) {
				currHash.put("url_video", currentValue);
			}

			if (localName.equalsIgnoreCase("r")) {
				data.add(currHash);
			}
	    }
    }
    
    /**
     * Reads c elements with attribute i, and child elements l, p, nr and nsc become name,
     * url_mini, nb_res and nb_cat. Each record becomes a plain insert.
     */
    class CatalogueHandler extends DefaultHandler
    {
    	Boolean currentElement = false;
    	String currentValue = null;
    	Hashtable<String, String> currHash;
	   	ArrayList<Hashtable<String, String>> data;
	   	String parent_id; 
	   
	   	public CatalogueHandler(String parent_id) {
			data = new ArrayList<Hashtable<String, String>>();
			this.parent_id = parent_id;
		}
	   
	   	public void startDocument() throws SAXException {}
		
	   	public void endDocument() throws SAXException {
			ContentValues cv = new ContentValues();
				
			for (Hashtable<String, String> hash : data) {
				cv.clear();
				for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
		        {
					String key = key_enum.nextElement();
					cv.put(key, hash.get(key));
				}

				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Catalogue.CATALOGUE_CONTENT_URI);
				b.withValues(cv);
				dbOperations.add(b.build());
			}
		}
	   
	   	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currentValue = "";
			if (localName.equalsIgnoreCase("c")) {
				currHash = new Hashtable<String, String>();
				currHash.put("id", atts.getValue("i"));
				// Hashtable cannot hold null, so a missing parent is stored as "" instead.
				currHash.put("parent_id", parent_id==null?"":parent_id);
			}
		}
		  
	   	public void characters(char[] ch, int start, int length) {
			currentValue += new String(ch, start, length);
			currentElement = false;
		}
		  
	   	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("l")) {
				currHash.put("name", currentValue);
			}
			else if (localName.equalsIgnoreCase("p")) {
				// In this feed p is the thumbnail (url_mini), whereas CardsHandler and
				// SelectionHandler map p to url_img.
				currHash.put("url_mini", currentValue);
			}
			else if (localName.equalsIgnoreCase("nr")) {
				currHash.put("nb_res", currentValue);
			}
			else if (localName.equalsIgnoreCase("nsc")) {
				currHash.put("nb_cat", currentValue);
			}
			if (localName.equalsIgnoreCase("c")) {
				data.add(currHash);
			}
	    }
    }

    /**
     * Uses the same r element mapping as CardsHandler but always inserts, with parent_id fixed to
     * "selection". The delete queued in parseSelectionXML runs before these inserts.
     */
    class SelectionHandler extends DefaultHandler
    {
    	Boolean currentElement = false;
		String currentValue = null;
		Hashtable<String, String> currHash;
		ArrayList<Hashtable<String, String>> data;
    
    	public SelectionHandler() {
    		data = new ArrayList<Hashtable<String, String>>();
    	}
		   
		public void startDocument() throws SAXException {}
		
		public void endDocument() throws SAXException {
			ContentValues cv = new ContentValues();

			for (Hashtable<String, String> hash : data) {
				cv.clear();
				for (Enumeration<String> key_enum = hash.keys(); key_enum.hasMoreElements();)
		        {
					String key = key_enum.nextElement();
					cv.put(key, hash.get(key));  
				}
				
				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Cards.CARDS_CONTENT_URI);
				b.withValues(cv);
				dbOperations.add(b.build());
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currentValue = "";
			if (localName.equalsIgnoreCase("r")) {
				currHash = new Hashtable<String, String>();
				currHash.put("id", atts.getValue("i"));
				currHash.put("key", atts.getValue("k"));
				// Fixed parent marker, so selection cards can be told apart from cards stored
				// under a real parent.
				currHash.put("parent_id", "selection");
			}
		} 
		  
		public void characters(char[] ch, int start, int length) {
			currentValue += new String(ch, start, length);
			currentElement = false;
		}  
		
		/**
		 * Child elements must sit inside an r, because currHash is created only at an r start tag.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("l")) {
				currHash.put("name", currentValue);
			}
			else if (localName.equalsIgnoreCase("t")) {
				currHash.put("url_mini", currentValue);
			}
			else if (localName.equalsIgnoreCase("p")) {
				currHash.put("url_img", currentValue);
			}
			else if (localName.equalsIgnoreCase("u")) {
				currHash.put("url_fiche", currentValue);
			}
			else if (localName.equalsIgnoreCase("m")) {
				currHash.put("url_video", currentValue);
			}
			if (localName.equalsIgnoreCase("r")) {
				data.add(currHash);
			}
		}
    }
}
