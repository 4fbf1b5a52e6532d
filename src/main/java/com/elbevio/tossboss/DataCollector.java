/*
 * Sends the game's network requests to a server rooted at a base URL (score submission, high-score
 * lists, messages, control data, registration checks, telemetry and feedback) and opens external
 * pages. Each request is a form-encoded POST built through libGDX's Net API. Replies arrive on a
 * network thread, so every callback to a caller-supplied listener is re-posted with
 * Gdx.app.postRunnable and runs on the application thread. Telemetry and feedback are
 * fire-and-forget and use this class itself as the listener, which only logs. Control data fetched
 * by requestControlData is kept in a shared field, and sendTelementry checks it before sending
 * anything.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Net.HttpMethods;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.PropertiesUtils;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class DataCollector implements Net.HttpResponseListener {
	/**
	 * Created eagerly when the class is first loaded, so Hmu.versionInformation and Hmu.baseUrl
	 * must already be set by then or the constructor fails.
	 */
	private static DataCollector instance = new DataCollector();
	
	private String baseUrl;
	private String dataTag;
	/**
	 * Starts as a default-constructed ControlData and is replaced as a whole only after a
	 * control-data reply parses successfully, so telemetry gating uses defaults until that
	 * happens.
	 */
	private ControlData controlData = new ControlData();

	/**
	 * Parses the "date" and "expdate" strings of server messages. It is used only inside runnables
	 * posted to the application thread.
	 */
	private DateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Defaults to true and keeps that value when protocol.properties is absent, lacks the key or
	 * cannot be read.
	 */
	private boolean protocol = true;
	
	
	public DataCollector() {
		loadProtocol();
		dataTag = Hmu.versionInformation.getSerialNumber();		
		baseUrl = Hmu.baseUrl;
	}
	
	/**
	 * Any value other than a case-insensitive "true" sets the flag to false. An IOException is
	 * printed and leaves the flag unchanged.
	 */
	private void loadProtocol() {
    	if (!Gdx.files.internal("protocol.properties").exists()) {
    		return;
    	}
    	
    	FileHandle fh = Gdx.files.internal("protocol.properties");
    	ObjectMap<String, String> properties = new ObjectMap<String, String>();
    	Reader reader;
		try {
			reader = fh.reader();
			PropertiesUtils.load(properties,  reader);
	    	reader.close();
	    	if (!properties.containsKey("protocol")) {
	    		return;
	    	}	    	
	    	protocol = properties.get("protocol").equalsIgnoreCase("true");
		} catch (IOException e) {
			e.printStackTrace();
		}    	
	}
	
	public static DataCollector getInstance() {
		return instance;
	}
		
	/**
	 * Posts the score fields plus the serial number to the server, which replies with a JSON array
	 * of scores. That array is passed to highScoresCallback.highScores; a non-200 status, a
	 * failure or a cancellation all go to failed() instead.
	 */
	public void submitScore(String missionId, Score score, final HighScoresCallback highScoresCallback) {
		String url = baseUrl + "addhigh.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("mission", missionId);
		values.put("name", score.name);
		values.put("score", Long.toString(score.score));
		values.put("retirement", Long.toString(score.retirementFundValue));
		values.put("dt", Hmu.versionInformation.getSerialNumber());

	    String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      
	     Gdx.net.sendHttpRequest (request, new HttpResponseListener() {
	         public void handleHttpResponse(Net.HttpResponse httpResponse) {
	             int statusCode = httpResponse.getStatus().getStatusCode();
	             
	             if (statusCode != HttpStatus.SC_OK) {
                     // fail on UI thread
                     Gdx.app.postRunnable(new Runnable() {
                         @Override
                         public void run() {
                             highScoresCallback.failed();
                         }
                     });
	   
	                 return;
	             }
	             // The body must be read here, inside the network callback, because the response
	             // is not available after this method returns.
	             final String responseText = httpResponse.getResultAsString();
	  
	             // parse response and return to main thread
	             Gdx.app.postRunnable(new Runnable() {
	                 @Override
	                 public void run() {
	                	 // The reply must be a JSON array, and each element is treated as a
	                	 // JsonValue. Elements whose fields cannot be read are printed and
	                	 // skipped, so the callback still receives the remaining scores, possibly
	                	 // an empty array.
	                	 Array<Object> result = (Array<Object>) new Json().fromJson(Object.class, responseText);            
	                	 Array<Score> scores = new Array<Score>();
	                	 for (Object item : result) {
	                		 JsonValue json = (JsonValue) item;
	                		 try {
		           	 			Score score = new Score(json.getString("name"), json.getLong("score"), json.getLong("retirementFundValue"));
		           	 			scores.add(score);
		           	 			if (json.has("datatag")) {
		           	 				// datatag is optional per entry. Setting it after add() still
		           	 				// affects the listed score because the array holds the same
		           	 				// object.
		           	 				score.setDatatag(json.getString("datatag"));
		           	 			}
	                		 } catch (Exception e) {
	                			 e.printStackTrace();
	                		 }
	                	 }
	                	 
	                     highScoresCallback.highScores(scores);	                	 
	                 }
	             });
	         }
	  
	         @Override
	         public void failed(Throwable t) {
	             // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                         highScoresCallback.failed();
                     }
                 });
	         }
	  
	         @Override
	         public void cancelled () {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                         highScoresCallback.failed();
                     }
                 });
	             
	         }
	      });
		
	}

	
	/**
	 * Same request and response handling as submitScore, but it only sends the mission and serial
	 * number, so it reads the list without adding a score.
	 */
	public void requestHighScores(String missionId, final HighScoresCallback highScoresCallback) {
		String url = baseUrl + "highscores.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("mission", missionId);
		values.put("dt", Hmu.versionInformation.getSerialNumber());
				
		String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      
	     Gdx.net.sendHttpRequest (request, new HttpResponseListener() {
	         public void handleHttpResponse(Net.HttpResponse httpResponse) {
	             int statusCode = httpResponse.getStatus().getStatusCode();
	             
	             if (statusCode != HttpStatus.SC_OK) {
                     // fail on UI thread
                     Gdx.app.postRunnable(new Runnable() {
                         @Override
                         public void run() {
                             highScoresCallback.failed();
                         }
                     });
	   
	                 return;
	             }
	             final String responseText = httpResponse.getResultAsString();
	  
	             // parse response and return to main thread
	             Gdx.app.postRunnable(new Runnable() {
	                 @Override
	                 public void run() {
	                	 // Expects a JSON array of objects with name, score and
	                	 // retirementFundValue; unreadable entries are skipped individually.
	                	 Array<Object> result = (Array<Object>) new Json().fromJson(Object.class, responseText);            
	                	 Array<Score> scores = new Array<Score>();
	                	 for (Object item : result) {
	                		 JsonValue json = (JsonValue) item;
	                		 try {
		           	 			Score score = new Score(json.getString("name"), json.getLong("score"), json.getLong("retirementFundValue"));
		           	 			scores.add(score);
		           	 			if (json.has("datatag")) {
		           	 				score.setDatatag(json.getString("datatag"));
		           	 			}
	                		 } catch (Exception e) {
	                			 e.printStackTrace();
	                		 }
	                	 }
	                	 
	                     highScoresCallback.highScores(scores);	                	 
	                 }
	             });
	         }
	  
	         @Override
	         public void failed(Throwable t) {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                         highScoresCallback.failed();
                     }
                 });
	         }
	  
	         @Override
	         public void cancelled () {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                         highScoresCallback.failed();
                     }
                 });
	         }
	      });
	}

	/**
	 * Fetches server messages for this serial number. A non-200 status, a failure or a
	 * cancellation reach msgListener.handleNetworkError on the application thread.
	 */
	public void requestMessages(MessageListener msgListener) {
		String url = baseUrl + "msgs.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("dt", Hmu.versionInformation.getSerialNumber());
				
		String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      
	     Gdx.net.sendHttpRequest (request, new HttpResponseListener() {
	         public void handleHttpResponse(Net.HttpResponse httpResponse) {
	             int statusCode = httpResponse.getStatus().getStatusCode();
	             
	             if (statusCode != HttpStatus.SC_OK) {
                     // fail on UI thread
                     Gdx.app.postRunnable(new Runnable() {
                         @Override
                         public void run() {
                             msgListener.handleNetworkError();
                         }
                     });
	   
	                 return;
	             }
	             final String responseText = httpResponse.getResultAsString();
	  
	             // parse response and return to main thread
	             Gdx.app.postRunnable(new Runnable() {
	                 @Override
	                 public void run() {
	                	 Array<Object> result = (Array<Object>) new Json().fromJson(Object.class, responseText);            
	                	 Array<Message> messages = new Array<Message>();
	                	 for (Object item : result) {
	                		 JsonValue json = (JsonValue) item;
	                		 try {
	                			 // A missing field or a date not in the "yyyy-MM-dd HH:mm:ss" form
	                			 // throws here, and only that message is dropped.
	                			 messages.add(new Message(json.getString("message"),
	                					 serverDateFormat.parse(json.getString("date")), 
	                					 serverDateFormat.parse(json.getString("expdate"))));
	                		 } catch (Exception e) {
	                			 e.printStackTrace();
	                		 }
	                	 }
	                	 
	                	 msgListener.handleMessages(messages);
	                 }
	             });
	         }
	  
	         @Override
	         public void failed(Throwable t) {
	        	 t.printStackTrace();
	             // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 msgListener.handleNetworkError();
                     }
                 });
	         }
	  
	         @Override
	         public void cancelled () {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 msgListener.handleNetworkError();
                     }
                 });
	         }
	      });
	}
	
	
	/**
	 * Target type for libGDX Json reflection. Keys absent from the reply leave telem, firebase and
	 * active false and fields null.
	 */
	private static class TempControl {
		boolean telem;
		String fields;
		boolean firebase;             
		boolean active;
	}
	
	/**
	 * On success the shared controlData is swapped for a new instance and requestComplete runs. A
	 * parse error, a non-200 status, a failure or a cancellation call requestFailed and keep the
	 * previous control data.
	 */
	public void requestControlData(final RequestListener requestListener) {
		String url = baseUrl + "ctrl.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("dt", Hmu.versionInformation.getSerialNumber());
				
		String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      
	     Gdx.net.sendHttpRequest (request, new HttpResponseListener() {
	         public void handleHttpResponse(Net.HttpResponse httpResponse) {
	             int statusCode = httpResponse.getStatus().getStatusCode();
	             
	             if (statusCode != HttpStatus.SC_OK) {
                     // fail on UI thread
                     Gdx.app.postRunnable(new Runnable() {
                         @Override
                         public void run() {
                        	 requestListener.requestFailed();
                         }
                     });
	   
	                 return;
	             }
	             final String responseText = httpResponse.getResultAsString();
	  
	             // parse response and return to main thread
	             Gdx.app.postRunnable(new Runnable() {
	                 @Override
	                 public void run() {
	                	 try {
	                		 TempControl tempControl = new Json().fromJson(TempControl.class, responseText);
	    	        		 // Assigned on the application thread, so sendTelementry calls made
	    	        		 // there see either the old or the new object, never a partial update.
	    	        		 controlData = new ControlData(tempControl.telem, tempControl.fields, tempControl.firebase, tempControl.active);	                     
	                	 } catch (Exception e) {
	                		 requestListener.requestFailed();
	                		 return;
	                	 }
	                	 requestListener.requestComplete();
	                 }
	             });
	         }
	  
	         @Override
	         public void failed(Throwable t) {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 requestListener.requestFailed();
                     }
                 });
	         }
	  
	         @Override
	         public void cancelled () {
                 // fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 requestListener.requestFailed();
                     }
                 });	            
	         }
	      });
	}

	/**
	 * Sends version and user identifiers and passes the raw response body to
	 * handleRegistrationStatus; the listener does its own interpretation of it.
	 */
	public void checkIfRegistered(final RegistrationListener regListener) {
		String url = baseUrl + "checkreg.php";

		Map<String, String> values = new HashMap<String, String>();
		values.put("istybreg", "");
		values.put("dt", Hmu.versionInformation.getSerialNumber());
		values.put("v", Hmu.versionInformation.getVersionName());
		values.put("u", Hmu.versionInformation.getUserId());

	    String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      	    
	     Gdx.net.sendHttpRequest (request, new HttpResponseListener() {
	         // The body is read here, while the response is still open; the status check happens
	         // inside the posted runnable, which is why the response parameter is final.
	         public void handleHttpResponse(final Net.HttpResponse httpResponse) {
	             final String statResponse = httpResponse.getResultAsString();
	             // parse response and return to main thread
	             Gdx.app.postRunnable(new Runnable() {
	                 @Override
	                 public void run() {
	                	 // A non-200 reply was still read above, but its body is discarded and
	                	 // only handleNetworkError is called.
	                	 if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
	    	                 regListener.handleNetworkError();
	    	                 return;
	                 }	    	             
	    	             
	    	             regListener.handleRegistrationStatus(statResponse);	                	 
	                 }
	             });
	         }
	  
	         @Override
	         public void failed(Throwable t) {
	             // have to fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 regListener.handleNetworkError();
                     }
                 });
	         }
	  
	         @Override
	         public void cancelled () {
	             // have to fail on UI thread
                 Gdx.app.postRunnable(new Runnable() {
                     @Override
                     public void run() {
                    	 regListener.handleNetworkError();
                     }
                 });
	         }	   
	      });
	}
	
	/**
	 * Builds a prefilled form link from the serial number and version number, then opens it in the
	 * system browser.
	 */
	public void register() {		
		String url = baseUrl + "register.php?";
		Map values = new HashMap();
		values.put("usp", "pp_url");
		values.put("entry.1199351801", Hmu.versionInformation.getSerialNumber());
		values.put("entry.912091739", Hmu.versionInformation.getVersionNumber());
		
		// convertHttpParameters URL-encodes the map into a query string that is appended after the
		// question mark.
		String formUrl = "https://docs.google.com/forms/d/e/REGISTRATION_FORM_ID/viewform?" + HttpParametersUtils.convertHttpParameters(values);
		Gdx.net.openURI(formUrl);
	}
	
	/**
	 * Delegates straight to the platform rating prompt held by Hmu.
	 */
	public void showStoreFrontRating() {
		Hmu.storeRating.show();		
	}
	
	public void showFeedbackForm() {
		String url = "https://docs.google.com/forms/d/e/FEEDBACK_FORM_ID/viewform?usp=sf_link";
		Gdx.net.openURI(url);
	}


	public void showTossYourBossSite() {
		String url = "http://studio.example/tossboss/";
		Gdx.net.openURI(url);		
	}
	
	/**
	 * Sends one telemetry field and value. The Firebase path runs first and ignores the telemetry
	 * switches, field filter and truncation. The server path needs telemetry on and the field
	 * enabled, and it sends to telem.php with this object as the listener.
	 */
	public void sendTelementry(String field, String value) {
		if (controlData.isFirebase()) {
			Hmu.telemetry.sendTelemetry(field, value);
		}
		
		if (!controlData.isTelemetryOn())
			return;
		
		if (!controlData.isFieldOn(field)) 
			return;
		
		// Both strings are cut to their first 30 characters, so a 45-character value is sent as
		// characters 0 to 29.
		if (field.length() > 30) {
			field = field.substring(0, 30);
		}

		if (value.length() > 30) {
			value  = value.substring(0, 30);			
		}

		String url = baseUrl + "telem.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("datatag", Hmu.versionInformation.getSerialNumber());		
		values.put("app",  "tyb");
		values.put("telemname",  field);
		values.put("action",  value);

		// Any null value, such as a missing serial number, stops the send after logging the key,
		// so no request goes out with a null parameter.
		for (Entry<String, String> e : values.entrySet()) {
			if (e.getValue() == null) {
				System.err.println("Entry " + e.getKey() +" is null");
				return;
			}
		}

		
	    String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);	    	
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	    Gdx.app.debug("TYB", "Sending Telemetry " + urlParameters);
	    Gdx.net.sendHttpRequest (request, this);
	}
	
	/**
	 * Unlike telemetry, feedback is sent regardless of control data and with no length limit on
	 * the comments.
	 */
	public void sendFeedback(String feedback) {
		String url = baseUrl + "feedback.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("datatag", Hmu.versionInformation.getSerialNumber());		
		values.put("app",  "tyb");
		values.put("comments", feedback);
				
	    String urlParameters  = HttpParametersUtils.convertHttpParameters(values);
	    Net.HttpRequest request = new Net.HttpRequest(HttpMethods.POST);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setUrl(url);
	    request.setContent(urlParameters);
	      
	    Gdx.app.debug("TYB", "Sending " + urlParameters);
	    Gdx.net.sendHttpRequest (request, this);
	}
	
	public void sendSurveyResponse(String question, String response) {
	}		
	
	@Override
	public void handleHttpResponse(HttpResponse httpResponse) {
		Gdx.app.debug("TYB", "Got response");
		int statusCode = httpResponse.getStatus().getStatusCode();

		if (statusCode != HttpStatus.SC_OK) {
			Gdx.app.debug("TYB", "Error: " + statusCode);
			return;
		}
		Gdx.app.debug("TYB", "Request sent successfully");
		httpResponse.getResultAsString();
	}


	/**
	 * Failures and cancellations of fire-and-forget requests are ignored, so callers of
	 * sendTelementry and sendFeedback are never told about them.
	 */
	@Override
	public void failed(Throwable t) {
	}


	@Override
	public void cancelled() {
	}
	
	
	public interface IpCallback {
		void ipResponse(String ip);
	}
	
	public interface  HighScoresCallback {
		void highScores(Array<Score> scores);
		void failed();
	}
	
	public interface MessageListener {
		void handleMessages(Array<Message> messages);
		void handleNetworkError();
	}
	
	public interface RegistrationListener {
		void handleRegistrationStatus(String regStat);
		void handleNetworkError();
	}

	/**
	 * Returns the current instance. After a later successful requestControlData, a reference held
	 * from an earlier call is stale.
	 */
	public ControlData getControlData() {
		return controlData;
	}	
}
