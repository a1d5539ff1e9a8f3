package com.android.db;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

import java.util.LinkedList;

/**
 * Builds a fuzzy pinyin prefix index of contacts in the MyPeople provider and
 * searches the contacts through it.
 */
public class MyFuzzyContactsSearchHelper {

    public static final String KEY_ROWID = "_ID";
    
    public static final String KEY_PREFIX = "prefix";
    
    public static final String KEY_FUZZY = "fuzzy";
    
    public static final String KEY_REFER = "refer";
    
    private static LinkedList<String> mIndex = new LinkedList<String>();

    /**
     * Each index entry becomes its own row. For the name "ab" the entries are "a0", "ab0" and
     * "a1", so three rows are inserted with prefixes a, ab and a.
     */
    public static void makeIndex(Context mCtx,String name,long id,String number){
    	LinkedList<String> l = MyFuzzyContactsSearchHelper.getPinyinIndex(name);
    	int len;
    	for(int i=0;i<l.size();i++){
    		String temp = l.get(i);
    		len=temp.length();
    		ContentValues values = new ContentValues();
            values.put(KEY_PREFIX, temp.substring(0,len-1));
            values.put(KEY_REFER, id);
            // the last character of an index entry is the fuzzy level ('0' or '1')
            values.put(KEY_FUZZY, temp.charAt(len-1)-'0');
    		// The name and number are stored under the search suggestion column names, so index
    		// rows can be shown as suggestions.
    		values.put(MyPeople.People.NAME, name);
    		values.put(MyPeople.People.NUMBER, number);
    		values.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, id);
    		mCtx.getContentResolver().insert(MyPeople.People.CONTENT_URI, values);
    	}
    }
    
    public static Cursor search(Context mCtx,String constraint,String[] projection, String where){
    	Cursor[] c = new Cursor[2];
    	// Exact key matches. Sorting by fuzzy ASC puts level 0 entries ahead of level 1 entries.
    	c[0] = mCtx.getContentResolver().query(MyPeople.People.CONTENT_URI, null, KEY_PREFIX+" = '"+escape(constraint)+"'", null, KEY_FUZZY+" ASC,"+MyPeople.People.NAME+" ASC");
    	// Partial-key matches, leaving out refers already found above.
    	// makeExcludeQuery moves c[0] past its last row, which is why it is rewound below.
    	c[1] = mCtx.getContentResolver().query(MyPeople.People.CONTENT_URI, null, MyFuzzyContactsSearchHelper.makeQuery(constraint)+MyFuzzyContactsSearchHelper.makeExcludeQuery(c[0]), null, KEY_FUZZY+" ASC,"+MyPeople.People.NAME+" ASC");
    	String q;
    	if(c[0].getCount()!=0){
    		c[0].moveToFirst();
        	q = "People."+BaseColumns._ID +" in( ";
        	while(!c[0].isAfterLast()){
        		q = q.concat(c[0].getString(c[0].getColumnIndexOrThrow(KEY_REFER))+"  ,");
        		c[0].moveToNext();
        	}
        	// This drops the trailing " ,". For example, "in( 3  ,5  ," becomes "in( 3  ,5  )".
        	q=q.substring(0,q.length()-2).concat(" )");
        	if(where!=null)
        		q=q+" AND "+where;
        	c[0].close();
        	c[0] = mCtx.getContentResolver().query(Contacts.People.CONTENT_URI, projection, q, null, null);
    	}
    	if(c[1].getCount()!=0){
    		c[1].moveToFirst();
    		q = "People."+BaseColumns._ID +" in( ";
        	while(!c[1].isAfterLast()){
        		q = q.concat(c[1].getString(c[1].getColumnIndexOrThrow(KEY_REFER))+"  ,");
        		c[1].moveToNext();
        	}
        	q=q.substring(0,q.length()-2).concat(" )");
        	if(where!=null)
        		q=q+" AND "+where;
        	c[1].close();
        	c[1] = mCtx.getContentResolver().query(Contacts.People.CONTENT_URI, projection, q, null, null);
    	}

        // Exact matches come first in the merge. The method returns null when neither query finds
        // anything. An empty cursor that is not returned is closed.
        if ((c[0].getCount() == 0) && (c[1].getCount()!=0)) {
            c[0].close();
            return c[1];
        }
        else if ((c[0].getCount() != 0) && (c[1].getCount()==0)) {
            c[1].close();
            return c[0];
        }
        else if ((c[0].getCount() != 0) && (c[1].getCount()!=0)){
        	return new MergeCursor(c);
        }
        else {
        	c[0].close();
        	c[1].close();
        	return null;
        }
    }
    
    /**
     * This returns the index rows themselves, never null, with exact matches first.
     */
    public static Cursor simpleSearch(Context mCtx,String constraint,String[] projection,String where){
    	Cursor[] c = new Cursor[2];
    	c[0] = mCtx.getContentResolver().query(MyPeople.People.CONTENT_URI, null, KEY_PREFIX+" = '"+escape(constraint)+"'", null, KEY_FUZZY+" ASC,"+MyPeople.People.NAME+" ASC");
    	c[1] = mCtx.getContentResolver().query(MyPeople.People.CONTENT_URI, null, MyFuzzyContactsSearchHelper.makeQuery(constraint)+MyFuzzyContactsSearchHelper.makeExcludeQuery(c[0]), null, KEY_FUZZY+" ASC,"+MyPeople.People.NAME+" ASC");
    	return new MergeCursor(c);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escape(String s){
    	return s == null ? null : s.replace("'", "''");
    }
    
    // excludes the contacts already found by the exact prefix query
    private static String makeExcludeQuery(Cursor c){
    	String out = "";
    	String temp;
    	if(c.getCount()!=0){
    		c.moveToFirst();
        	while(!c.isAfterLast()){
        		temp = c.getString(c.getColumnIndexOrThrow(MyFuzzyContactsSearchHelper.KEY_REFER));
    			out = out.concat(" and refer != "+temp);
        		c.moveToNext();
        	}
        	Log.d("zzz",out);
        	return out;
    	}	
    	else
    		return "";
    }

    /**
     * Null input throws. An empty key or a one-character key falls back to an exact prefix match.
     */
    private static String makeQuery(String s){
    	String out;
		if(s.length()>1){//for key abc, query the partial keys ac and ab (one character after the first dropped)
			out="( ";
			for(int i=1;i<s.length();i++){
				String temp=s.substring(0,i);
    			temp=temp.concat(s.substring(i+1));
    				out=out.concat(" "+MyFuzzyContactsSearchHelper.KEY_PREFIX+" = '"+escape(temp)+"'  or ");
			}
			// This removes the trailing "or " so the clause ends with " )".
			out=out.substring(0,out.length()-3).concat(" )");
		}
		else
			out = MyFuzzyContactsSearchHelper.KEY_PREFIX+" = '"+escape(s)+"'";
		return out;
    }
    
    /**
     * This fills and returns the shared static list, clearing it on every call. A list kept from
     * an earlier call changes underneath the caller.
     */
    public static LinkedList<String> getPinyinIndex(String s){
    	String out = "";
    	String full = "";
    	mIndex.clear();
    	for(int i=0;i<s.length();i++){
    		String key=s.substring(i,i+1);
    		if(!key.equals(" ") && !key.equals("　")){// skip ASCII and full-width spaces
    			// A character counts as single-byte by its length in the default charset.
    			if(key.getBytes().length < 2){// single-byte characters: take the whole run, lowercased
    				String run="";
    				key=key.toLowerCase();
    				do{
    					run=run.concat(key);
    					full= full.concat(key);
    					i++;
    					if (i!=s.length()){
    						if(s.charAt(i) == ' ' || s.charAt(i) == '　')
    							break;
    						key =s.substring(i,i+1).toLowerCase();
    						// Stepping i back lets the outer loop revisit the multibyte character.
    						if(key.getBytes().length >= 2)
    							i--;
    					}
    				}while (key.getBytes().length < 2 && i!=s.length());
    				
    				if(run.charAt(0) != ' ' && run.charAt(0) != '　')
    					out = out.concat(run.charAt(0)+"");
    			}else{
    				String pinyin = PinYin.getPinYin(key);
    				if(pinyin.charAt(0) != ' ' && pinyin.charAt(0) != '　')
    					out = out.concat(pinyin.charAt(0)+"");
    				full = full.concat(pinyin);
    			}
    		}
    	}
    	addToList(s);
    	addToList(out);
    	// When full equals s, it is skipped so the same entries are not added twice.
    	if(!full.equals(s))
    		addToList(full);
		return mIndex;
    }
    
    // adds every prefix of s with suffix "0", and every prefix with one
    // character after the first dropped with suffix "1"
    private static void addToList(String s){
    	String temp;
		for(int i=1;i<=s.length();i++){
			temp = s.substring(0,i);
			mIndex.add(temp+"0");
			for(int t=1;t<temp.length();t++){
				String out=temp.substring(0,t);
				out=out.concat(temp.substring(t+1));
				mIndex.add(out+"1");
			}
		}
    }
    
    /**
     * c must be positioned on a row. Missing columns throw. Earlier rows for the same id are not
     * removed.
     */
    public static void updateOnePeople(Context ctx,Cursor c) {
        long id = c.getLong(c.getColumnIndexOrThrow(Contacts.People._ID));
        String name = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
        String number = c.getString(c.getColumnIndexOrThrow(Contacts.People.NUMBER));
        Log.d("zzz",name+" "+number+" "+id);
        makeIndex(ctx,name,id,number);
    }
}
