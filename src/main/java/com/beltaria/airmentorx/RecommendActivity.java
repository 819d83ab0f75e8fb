/*
 * Shows one random knowledge document for a topic, plus up to three events for each of three event
 * types, read from local database tables by asynchronous queries. The topic comes either from a
 * device object rebuilt from the "values" and "macAddress" extras, or directly from the
 * "recommendTopic" extra along with "avgValue". refreshDocument runs at creation and again on each
 * knowledge-sync broadcast. It fills the document area and then calls loadRecommended once per
 * type; each type's ordering and filter depend on the topic. refreshCount ties query results to
 * the latest refresh. noData and noNetwork together trigger a warning toast in
 * checkWarningMessage.
 */
package com.beltaria.airmentorx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.data.KnowledgeDocument;
import com.beltaria.data.KnowledgeEvent;
import com.beltaria.devices.IOTBeltaRia;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendActivity extends GeneralActivity
{
	/**
	 * Built by reflection only when the activity is launched with "values".
	 */
	IOTBeltaRia	 device; 
	/**
	 * Matched against the document attribute column; it also chooses how events are ranked in
	 * loadRecommended.
	 */
	String			 mRecommendTopic = "";
	RelativeLayout   mDocumentTopic  = null;
	LinearLayout	 mRecommends	 = null;
	ScrollView		 mViewRoot		 = null;
	/**
	 * Comes from the "avgValue" extra and is compared with the standard temperature or humidity;
	 * it stays 0 on the device path.
	 */
	int				 avgValue		 = 0;
	/**
	 * Set when the topic has no document rows; a warning appears only when noNetwork is also set.
	 */
	boolean			 noData			 = false;
	/**
	 * Set by the network-unavailable broadcast.
	 */
	boolean			 noNetwork		 = false;
	/** Counts the refreshes; query results of an older refresh add nothing. */
	int				 refreshCount	 = 0;

	/**
	 * Folder under the app's files directory; thumbnails are cached in its "kd" and "ae"
	 * subfolders.
	 */
	private File	 mBinaryPath;
	ImageLoader 	 mImageLoader;
	private Handler  mHandler;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * activity is in the foreground. A sync rebuilds the content; a network failure raises
	 * noNetwork.
	 */
	private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase("com.beltaria.server.syncknowledge"))
			{
				refreshDocument();
			}
			else if (intent.getAction().equalsIgnoreCase("com.beltaria.server.networkunavailable"))
			{
				noNetwork = true;
				checkWarningMessage();
			}
		}
	};

	// Called when the activity is first created. 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recommend);

		mImageLoader = new ImageLoader();

		Intent i = getIntent();
		// With neither extra there is no topic to show, so the activity closes.
		if (!i.hasExtra("values") && !i.hasExtra("recommendTopic"))
		{
			finish();
			return;
		}

		if (i.hasExtra("values") == true)
		{
			String values	  = i.getStringExtra("values");
			String macAddress = i.getStringExtra("macAddress");

			// Per-device preferences, named "DEVICE_" plus the MAC address, hold the name of the
			// device's implementation class.
			SharedPreferences prefDevice = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
			String className = prefDevice.getString("deviceClass", null);

			if (className == null)
			{
				logHelper(android.util.Log.ERROR, "no className:" + macAddress);
				finish();
				return;
			}

			// The stored class needs a public no-argument constructor and must implement
			// IOTBeltaRia; any failure is logged and closes the activity.
			try
			{
				// Create an instance of the device class
				device = (IOTBeltaRia) Class.forName(className).newInstance();
				device.setContext(mContext);
			}
			catch (Exception e)
			{
				logHelper(android.util.Log.ERROR, "Class not found" + e.toString());
				finish();
				return;
			}

			device.fromValueJSON(values);
			device.setMac(macAddress);
			device.getSuggestionString(mContext);

			// Read after the values, MAC and suggestion are set on the device.
			mRecommendTopic = device.getRecommendTopic();
		}
		else
		{
			mRecommendTopic = i.getStringExtra("recommendTopic");
			
			// Defaults to 0 when the extra is absent.
			avgValue = i.getIntExtra("avgValue", 0);
		}

		mDocumentTopic = (RelativeLayout)findViewById(R.id.recommended_topic);
		mRecommends = (LinearLayout)findViewById(R.id.recommended_events);
		mViewRoot	   = (ScrollView)findViewById(R.id.recommended_topic_root);

		// load recommened content
		mBinaryPath = new File(this.getFilesDir().getAbsolutePath() + "/" + "binary");
		// Creates missing parent folders and does nothing if the folder already exists.
		mBinaryPath.mkdirs();

		// Shows local content first; the sync requested next sends a broadcast that refreshes
		// again.
		refreshDocument();

		BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());

		mHandler = new Handler();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.beltaria.server.syncknowledge"));
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.beltaria.server.networkunavailable"));
	}

	@Override
	public void onPause()
	{
		unregisterReceiver(mBroadCaseReceiver);

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mImageLoader.clear();
	}

	public void refreshDocument()
	{
		mDocumentTopic.removeAllViews();
		// Each callback keeps this number. For example, if a sync broadcast arrives while the
		// first query is pending, refreshCount becomes 2; the first callback sees 1 ≠ 2 and adds
		// nothing.
		final int refresh = ++refreshCount;

		showProgressDialog(R.string.message_waiting_response);

		List<String> args = new ArrayList<String>();
		args.add(mRecommendTopic);

		// Binds the topic to the attribute placeholder and keeps only rows with status 'y', in
		// orderIndex order.
		A2DatabaseHelper.asyncQuery(getApplicationContext(), "tblKnowledgeDocument", null, "attribute=? AND status='y'", args.toArray(new String[args.size()]), null, null, "orderIndex ASC", null,
			new A2DatabaseHelper.AsyncQueryCallback()
			{
				public void success(JSONArray rows)
				{
					if (rows != null && refresh == refreshCount)
					{
						int n = rows.length();
						if (n > 0)
						{
							// Math.random is in [0,1), so the index falls in 0..n-1. For example,
							// n = 4 and 0.8 give floor(3.2) = 3.
							int r = (int) Math.floor((Math.random() * n));

							try
							{
								final KnowledgeDocument document = KnowledgeDocument.loadFromDatabase(rows.getJSONObject(r));
								Context context = getApplicationContext();

								View contentView = LayoutInflater.from(context).inflate(R.layout.item_knowledge_document, null, false);
								if (contentView != null)
								{
									// 先設定背景顏色
									contentView.setBackgroundResource(R.color.item_document_background_even);

									TextView		titleView	 = (TextView)  contentView.findViewById(R.id.catetory_title);
									TextView		descView	 = (TextView)  contentView.findViewById(R.id.catetory_description);
									ImageView		imageView	 = (ImageView) contentView.findViewById(R.id.catetory_binary_thumbnail);
									ImageView		appIconView  = (ImageView) contentView.findViewById(R.id.home_landscape_app_icon);

									if (titleView != null)
												titleView.setText(Html.fromHtml(document.getTitle()));

									if (descView != null)
												descView.setText(Html.fromHtml(document.getDescription()));

									if (imageView != null)
									{
										// The play icon is hidden and loses its listener by
										// default; it is shown only for video documents.
										if (appIconView != null)
										{
											appIconView.setClickable(false);
											appIconView.setOnClickListener(null);
											appIconView.setVisibility(View.INVISIBLE);
										}

										File imPath = new File(mBinaryPath.getAbsolutePath() + "/" + "kd");
										imPath.mkdirs();

										mImageLoader.loadImage(imageView, imPath + "/" + String.valueOf(document.getId()) + ".png", document.getBinaryThumbnail());

										// For video, the icon opens the binary path in an external
										// player through ACTION_VIEW with type video/mp4.
										if (document.getBinaryType().equalsIgnoreCase("video") && appIconView != null)
										{
											final String videoPath = document.getBinaryPath();

											appIconView.setClickable(false);
											appIconView.setVisibility(View.VISIBLE);
											appIconView.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
													startActivity(intent);
												}
											});
										}
									}
									mDocumentTopic.addView(contentView);
								}
							}
							catch (JSONException e)
							{

							}
						}
						else
						{
							// An empty result still goes on to load events below.
							noData = true;
							checkWarningMessage();
						}

						if (mRecommends == null)
							return;

						// Cleared once here; each loadRecommended call then starts its own query
						// and adds its own category.
						mRecommends.removeAllViews();

						loadRecommended("AIR_CONDITION");
						loadRecommended("NUATURE_CONDITION");
						loadRecommended("PLANT");

						// Dismissed once the event queries have started, without waiting for them
						// to finish.
						dismissProgressDialog();
					}
				}

				public void failure()
				{
					dismissProgressDialog();
				}
			});
	}
	/**
	 * Reads refreshCount without incrementing it, so its results belong to the same refresh as the
	 * caller.
	 */
	private void loadRecommended(final String type)
	{
		final int refresh = refreshCount;
		List<String> args = new ArrayList<String>();
		args.add(type);

		String selection  = "type=? AND status='y'";
		// LIMIT "0,5" gives at most five rows: offset 0, count 5. Three of them are shown after
		// shuffling.
		String limitation = "0,5";
		String orderBy	 = "score DESC";

		// 根據目前數據來決定排序及優先選取的資訊
		if (mRecommendTopic.equalsIgnoreCase("PM") || mRecommendTopic.equalsIgnoreCase("PM100") || mRecommendTopic.equalsIgnoreCase("Dust"))
		{
			orderBy = "pmScore DESC";
			selection  += " AND pmScore > 0"; 
		}
		else if (mRecommendTopic.equalsIgnoreCase("CO2") || mRecommendTopic.equalsIgnoreCase("CO2EQ"))
		{
			orderBy = "co2Score DESC";
			selection  += " AND co2Score > 0"; 
		}
		else if (mRecommendTopic.equalsIgnoreCase("VOC") || mRecommendTopic.equalsIgnoreCase("Gas"))
		{
			orderBy = "vocScore DESC";
			selection  += " AND vocScore > 0"; 
		}
		else if (mRecommendTopic.equalsIgnoreCase("Temperature"))
		{
			// 高於正常體感溫度
			int standardValue = getResources().getInteger(R.integer.standard_temperature);
			// Above the standard, the highest positive temperature scores come first. At or below
			// it, only negative scores are kept, most negative first, so an average equal to the
			// standard takes the lower branch.
			if (avgValue > standardValue)
			{
				orderBy = "temperatureScore DESC";
				selection  += " AND temperatureScore > 0";
			}
			else
			{
				orderBy = "temperatureScore ASC";
				selection  += " AND temperatureScore < 0";
			}
		}
		else if (mRecommendTopic.equalsIgnoreCase("Humidity"))
		{
			// 高於正常濕度感受
			int standardValue = getResources().getInteger(R.integer.standard_humidity);
			// Follows the same rule as temperature, using humidityScore and the standard humidity.
			if (avgValue > standardValue)
			{
				orderBy = "humidityScore DESC";
				selection  += " AND humidityScore > 0";
			}
			else
			{
				orderBy = "humidityScore ASC";
				selection  += " AND humidityScore < 0";
			}
		}

		A2DatabaseHelper.asyncQuery(getApplicationContext(), "tblKnowledgeEvent", null, selection, args.toArray(new String[args.size()]), null, null, orderBy, limitation,
			new A2DatabaseHelper.AsyncQueryCallback()
			{
				public void success(JSONArray rows)
				{
					// Results from an older refresh are dropped, as in refreshDocument.
					if (rows != null && refresh == refreshCount)
					{
						int n = rows.length();
						if (n > 0)
						{
							Context context = getApplicationContext();
							RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_recommend_event_category, null, false);

							if (contentView != null)
							{
								TextView titleView	 = (TextView) contentView.findViewById(R.id.event_type_title);

								if (titleView != null)
								{
									// The plant title is the default, so an unmatched type is also
									// shown as plant.
									String title = context.getString(R.string.event_type_plant);

									if (type.equalsIgnoreCase("AIR_CONDITION"))
										title = context.getString(R.string.event_type_air_condition);
									else if (type.equalsIgnoreCase("NUATURE_CONDITION"))
										title = context.getString(R.string.event_type_nuature);
									else if (type.equalsIgnoreCase("PLANT"))
										title = context.getString(R.string.event_type_plant);

									titleView.setText(title);
								}
						
								RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								// The category is added before its events are filled in, so an
								// empty category still appears when every row fails to parse.
								mRecommends.addView(contentView, contentLayoutParams);

								LinearLayout eventCategory = (LinearLayout)contentView.findViewById(R.id.event_type_container);

								if (eventCategory != null)
								{
									List<KnowledgeEvent> events = new ArrayList<KnowledgeEvent>();

									for (int i = 0; i < n; i++)
									{
										try
										{
											// A row that fails to parse is skipped, so the event
											// count m can be less than n.
											events.add(KnowledgeEvent.loadFromDatabase(rows.getJSONObject(i)));
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
									}

									long seed = System.nanoTime(); 
									// A time-seeded shuffle picks a random three of the up to five
									// ranked rows.
									Collections.shuffle(events, new Random(seed));

									int m = events.size();

									for (int i = 0; i < 3 && i < m; i++)
									{
										final KnowledgeEvent event = events.get(i);

										View eventView = LayoutInflater.from(context).inflate(R.layout.item_knowledge_document, null, false);
										if (eventView != null)
										{
											// 先設定背景顏色
											eventView.setBackgroundResource(R.color.item_document_background_even);

											TextView		eventTitleView	 = (TextView)  eventView.findViewById(R.id.catetory_title);
											TextView		descView	 = (TextView)  eventView.findViewById(R.id.catetory_description);
											ImageView		imageView	 = (ImageView) eventView.findViewById(R.id.catetory_binary_thumbnail);
											ImageView		appIconView  = (ImageView) eventView.findViewById(R.id.home_landscape_app_icon);

											if (eventTitleView != null)
												eventTitleView.setText(Html.fromHtml(event.getTitle()));

											if (descView != null)
												descView.setText(Html.fromHtml(event.getDescription()));

											if (imageView != null)
											{
												if (appIconView != null)
												{
													appIconView.setClickable(false);
													appIconView.setOnClickListener(null);
													appIconView.setVisibility(View.INVISIBLE);
												}

												File imPath = new File(mBinaryPath.getAbsolutePath() + "/" + "ae");
												imPath.mkdirs();

												mImageLoader.loadImage(imageView, imPath + "/" + String.valueOf(event.getId()) + ".png", event.getBinaryThumbnail());

												if (event.getBinaryType().equalsIgnoreCase("video") && appIconView != null)
												{
													final String videoPath = event.getBinaryPath();

													appIconView.setClickable(false);
													appIconView.setVisibility(View.VISIBLE);
													appIconView.setOnClickListener(new View.OnClickListener()
													{
														@Override
														public void onClick(View v)
														{
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
															startActivity(intent);
														}
													});
												}
											}

											RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

											eventCategory.addView(eventView, params);

											// 設定背景顏色
											if (eventCategory.getChildCount() % 2 == 0)
												eventView.setBackgroundResource(R.color.item_document_background_ood);
											else
												eventView.setBackgroundResource(R.color.item_document_background_even);
										}
									}
								}
							}
						}
					}
				}

				public void failure()
				{
					// Dismisses the progress dialog, which may still be open.
					dismissProgressDialog();
				}
			});
	}

	/**
	 * Called wherever either flag is set, so the toast shows when the second of the two conditions
	 * arrives. Neither flag is reset in this class, so later calls show the toast again.
	 */
	protected void checkWarningMessage()
	{
		if (noData == true && noNetwork == true)
		{
			dismissProgressDialog();
			Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();
		}
	}
}
