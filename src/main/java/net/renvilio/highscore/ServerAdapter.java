/*
 * A list adapter that shows an online high-score table in a ListView, loading it from an HTTP
 * server in pages of 200 rows, and a static method that posts a new score. getView asks getData
 * for a row; getData starts a background download through dataRequest, whose worker thread fills
 * the shared page list in performDataRequest, drops a distant page in removeData, and then posts
 * the new total count and a refresh back to the UI thread. The performingRequest flag stops
 * getData from starting another fetch while one is marked running. The static lastInsert, set by
 * postScore, makes getView scroll to and highlight the posted entry, and the static lock keeps
 * page downloads and score posts from overlapping.
 */
package net.renvilio.highscore;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.renvilio.game.typeit.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The adapter reports totalCount rows and uses the position itself as both item and id, so row
 * content comes only from getData.
 */
@SuppressWarnings(value={"unused"})
public class ServerAdapter extends BaseAdapter implements SectionIndexer {
	
	////////// Fields //////////
	
	private static final String SB_SALT = ""; 
	
	// removeData clears a page once more than this many loaded pages are counted from index 2
	// upward, so pages 0 and 1 are never evicted.
	private static final int MAX_PAGES = 8;
	// Rows per page and per GET request: position 450 falls in page 2 at row 50.
	private static final int DATA_PER_PAGE = 200;
	
	// The base URL already ends in '?', so performDataRequest appends the query parameters
	// directly.
	private static final String DB_GET_URL = 
			"http://scores.example/highscore/dbget.php?";
	private static final String DB_IN_POST_URL = 
			"http://scores.example/highscore/dbin_post.php";
	
	// Created in the constructor, so it posts to the thread that built the adapter, which worker
	// threads use to touch UI state.
	private Handler uiHandler;

	// Reply of the last successful postScore: index 0 is compared with a row's id field, and index
	// 1 is parsed as the rank to scroll to. Being static, it also reaches adapters built after the
	// post.
	private static String[] lastInsert = null;
	// Held around every page download and every score post, across all adapter instances.
	private static Object lock = new Object();
	
	// Set before a fetch thread starts and cleared when performDataRequest ends, whether the fetch
	// worked or not.
	private volatile boolean performingRequest = false;
	// Placeholder row count until the first successful response replaces it.
	private int totalCount = 20000;
	private LayoutInflater mInflater;
    // One entry per page index; an empty array marks a page that is not loaded. It is written from
    // worker threads, hence the synchronized wrapper.
    List<String[][]> data = Collections.synchronizedList(new ArrayList<String[][]>());
    // Most recent position asked for, read by the worker thread to pick which page to keep.
    private volatile int lastPosition = 1;
    private ListView myListView;
	// Makes the jump to the posted entry happen once per adapter.
	private boolean scrolled = false;
	
	////////// Methods //////////
	
	public ServerAdapter(Context ctx, ListView myList) {
		Log.w("HighScore", "new ServerAdapter");
		myListView = myList;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		uiHandler = new Handler();
		
		// Pre-fills 500 empty page slots (100000 positions) so data.get(pageNum) is valid without
		// growing the list first.
		String[][] dummy = new String[][] {};
		for (int i = 0; i < 500; i++) {
            data.add(dummy);
		}
	}
	
	@Override
	public int getCount() {
		return totalCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// On the first bind after a post, rank r (shown at position r-1) is put three rows below
		// the top: rank 57 selects position 53.
		if(lastInsert != null && !scrolled) {
			myListView.requestFocusFromTouch();
			myListView.setSelection(Integer.parseInt(lastInsert[1])-4);
			scrolled = true;
			Log.w("HighScore", "scrolled=true " + (Integer.parseInt(lastInsert[1])-4));
		}

        LinearLayout view;
		// Reuses the recycled row view when the ListView passes one in.
		if (convertView == null) {
			view = (LinearLayout) mInflater.inflate(
					R.layout.highscore_list_item, parent, false);
		} else {
			view = (LinearLayout) convertView;
		}

		// Alternating row colours, each with alpha 0x80 ORed above the RGB value so the rows are
		// half transparent.
		if (position % 2 == 0)
			view.setBackgroundColor(0x80 << 24 | (0xFFFFFF));
		else
			view.setBackgroundColor(0x80 << 24 | (0xD5EAFF));

		TextView place = (TextView) view.findViewById(R.id.place);
		// The rank shown is 1-based.
		place.setText(position + 1 + "");

		TextView name = (TextView) view.findViewById(R.id.name);
		TextView score = (TextView) view.findViewById(R.id.score);

		// While the page is loading, a placeholder is shown; once the worker calls
		// notifyDataSetChanged, the row is bound again with real data.
		String[] line = getData(position);
		if (line == null) {
			name.setText("loading ...");
			score.setText("");
		} else {
			try {
				name.setText(line[1]);
				score.setText(line[2]);
				// Rows with fewer fields than expected throw an index exception, which is only
				// logged, so the row keeps whatever text was already set.
				if (lastInsert != null && lastInsert[0].equals(line[3])) {
					view.setBackgroundColor(0xAAFFFF00);
				}
			} catch (Exception e) {
				Log.i("HighScore", e.getClass().getName());
			}
		}
		return view;
		
	}

	// Finds the loaded page (index 2 and up) farthest from currentPage, keeping the lower index on
	// ties, and clears it only when more than MAX_PAGES are loaded. With current page 3 and pages
	// 2 to 11 loaded, the count is 10, so page 11 (distance 8) is emptied. Each call clears at
	// most one page.
	private void removeData(int currentPage) {
		int awayIndex = -1;
		int awayDist = -1;

		int count = 0;
		for (int i = 2; i < data.size(); i++) {
			if (data.get(i).length != 0) {
				count++;
				
				int dist = Math.abs(i - currentPage);
				if (dist > awayDist) {
					awayDist = dist;
					awayIndex = i;
				}
			}
		}
		
		if (count > MAX_PAGES) {
			String[][] dummy = new String[][] {};
			data.set(awayIndex, dummy);
		} 
	}
	
	/**
	 * @return the row at the position (name at index 1, score at index 2, entry id at index 3),
	 *         or null while its page is still loading
	 */
	private String[] getData(int position) {
		lastPosition = position;
		
		int pageNum = position / DATA_PER_PAGE;
		
		// Grows the list so that both pageNum and pageNum+1 exist, which the next-page check below
		// relies on.
		while (data.size() <= pageNum + 1) {
			String[][] dummy = new String[][] {};
			data.add(dummy);
		}
		
		String[][] page = data.get(pageNum);

		int posInPage = position - pageNum*DATA_PER_PAGE;
		
		String[] row = null;
		
		// When the page is present, at most one neighbour is prefetched per call: the previous
		// page first, otherwise the next one.
		if(page.length != 0) {
			if (!this.performingRequest) {
				if (pageNum >= 1 && data.get(pageNum-1).length == 0) {
	        		Log.d("HighScore", "get upper page");
	        		dataRequest(pageNum-1);
				} else {
					if (pageNum+1 < data.size() && data.get(pageNum+1).length == 0) {
			        	Log.d("HighScore", "get lower page");
		        		dataRequest(pageNum+1);
					}
				}
			}
			// Can be null for slots past the server's row count, because performDataRequest leaves
			// those entries unset.
			row = page[posInPage];
		} else {
			// The page is missing, so it is requested and null is returned, which shows "loading
			// ...".
			if (!this.performingRequest) {
	        	Log.d("HighScore", "get active page for position " + position);
	     		this.dataRequest(pageNum);
			}
		}
		
		return row;
		
	}

	// The flag is set on the calling thread before the worker starts, so getView calls that follow
	// do not start duplicate fetches.
	private void dataRequest(final int pageNum) {
		this.performingRequest = true;
		
		new Thread() {
			public void run() {
				try {
					final int newTotalCount = performDataRequest(pageNum*DATA_PER_PAGE, DATA_PER_PAGE, pageNum);
					// Eviction is centred on the page the user last viewed, not on the page just
					// fetched.
					int lastPageNum = lastPosition / DATA_PER_PAGE;
					ServerAdapter.this.removeData(lastPageNum);
					
					// A result of -1 marks a failed fetch and leaves totalCount unchanged; either
					// way the list refreshes and fast scroll is enabled.
					uiHandler.post(new Runnable() {
						public void run() {
							if (newTotalCount != -1) {
								totalCount = newTotalCount;
							}
							notifyDataSetChanged();
							myListView.setFastScrollEnabled(true);
						}
					});
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	}

	// Reads a response whose first line is the total row count, followed by up to count
	// comma-separated rows. The rows are stored at data[pageNum], and the method returns the
	// total, or -1 on any failure.
	private int performDataRequest(int start, int count, int pageNum) throws ClientProtocolException, IOException {
    	
		Log.d("HighScore", "performDataRequest " + start + ", " + count + ", " + pageNum);
		
	    this.performingRequest = true;
	    boolean error = false;
	
	    String[][] myPage = null;
	    int myTotalCount = -1;
	    try {
	        String url = ServerAdapter.DB_GET_URL + "start=" + start + "&count=" + count;

	        HttpParams httpParameters = new BasicHttpParams();
	        // 1.5-second connect and read timeouts keep a stalled fetch from holding the flag and
	        // the lock for long.
	        int timeoutConnection = 1500;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 1500;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpGet httpGet = new HttpGet(url);
	
	        synchronized (lock) {
		        HttpResponse response = httpclient.execute(httpGet);
		        HttpEntity entity = response.getEntity();
		        if (entity != null) {
		        	myPage = new String[count][];
		            InputStream instream = entity.getContent();
		            try {
			        	BufferedReader buffer = new BufferedReader(new InputStreamReader(instream), 1024);
		                String line = buffer.readLine();
		                myTotalCount = Integer.parseInt(line);
		                // With a total of 450, start 400 and count 200, this gives 50 rows and the
		                // other 150 slots stay null. A start past the total gives a negative
		                // count, so no rows are read.
		                int myCount = Math.min(myTotalCount - start, count);
		                Log.d("HighScore", "myCount " + myCount);
		                for(int i=0; i<myCount; i++) {
		                    line = buffer.readLine();
		                    String[] params = line.split(",");
		                    myPage[i] = params;
		                }
		            } catch (IOException ex) {
		                error = true;
		            } catch (RuntimeException ex) {
		                // Covers a non-numeric count line and a stream that ends early (null
		                // line); the request is aborted before the stream is closed.
		                httpGet.abort();
		                error = true;
		            } finally {
		                instream.close();
		            }
		        }
	        }
        } catch(Exception e) {}

        // A failed fetch leaves the page slot empty, so a later getData call asks for it again.
        if (myPage != null && !error) {
        	data.set(pageNum, myPage);
        } else {
            error = true;
        }
		
        this.performingRequest = false;
        
		Log.d("HighScore", "myTotalCount " + myTotalCount);

	    return error ? -1 : myTotalCount;
		
	}
	
	// Posts name, score and an MD5 token to the server and returns the first reply line split on
	// commas (entry id, then rank), or null on any failure. lastInsert is cleared first and set
	// again only on success.
	public static String[] postScore(String name, int score) {

		lastInsert = null;

		synchronized (lock) {
			// clean strings //
			name = name.replace(',', ' ');
			name = name.replace('\n', ' ');

			String[] reply = null;
			String sec = null;

			// create security token //
			String val = score + name + SB_SALT;
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e2) {
				e2.printStackTrace();
			}
			md5.reset();
			md5.update(val.getBytes());

			byte[] result = md5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Each byte becomes two lowercase hex digits, so 0x0A becomes "0a" and the token
				// is 32 characters long.
				String hex = Integer.toHexString(0xFF & result[i]); // 0xFF makes it unsigned
				if (hex.length() == 1)
					hexString.append("0");
				hexString.append(hex);
			}
			sec = hexString.toString();

			try {

				HttpParams httpParameters = new BasicHttpParams();
				// The timeouts are longer than for page fetches, and the lock is held for the
				// whole post.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				int timeoutSocket = 3000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// add strings to parameters //
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("name", name));
				nameValuePairs.add(new BasicNameValuePair("score", score + ""));
				nameValuePairs.add(new BasicNameValuePair("sec", sec + ""));

				Log.d("HighScore", "name:" + name + " score:" + score + " sec:" + sec);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(ServerAdapter.DB_IN_POST_URL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				try {
					// return parameters//
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is), 256);
					String line = reader.readLine();
					reply = line.split(",");
					Log.d("HighScore", reply[0] + ", " + reply[1]);
				} finally {
					is.close();
				}
				lastInsert = reply;
			} catch (Exception e) {
				Log.e("HighScore", "Error in http connection " + e.toString());
				reply = null;
			}

			return reply;
		}
		
	}

	@Override
	public int getPositionForSection(int section) {
		return section*DATA_PER_PAGE;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position/DATA_PER_PAGE;
	}

	@Override
	public Object[] getSections() {
		// Ceiling division: a totalCount of 450 gives 3 sections, labelled "1", "200" and "400".
		int count = (totalCount+DATA_PER_PAGE-1)/DATA_PER_PAGE;
		String[] ret = new String[count];
		if (count > 0)
			ret[0] = "1";
		for(int i=1; i<count; i++) {
			ret[i] = (i*DATA_PER_PAGE)+"";
		}
		return ret;
	}
}
