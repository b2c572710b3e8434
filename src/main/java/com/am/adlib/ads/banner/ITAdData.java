/*
 * Holds the banner settings and weighted banner list parsed from a timestamped JSON string kept in
 * ITStorage, and hands out the banner to show. getBanner loads the saved data when the list is
 * empty and no banners request is flagged, then draws a banner at random in proportion to its
 * weight. When offline, or when nothing can be drawn, it falls back to one static default banner
 * shared by all instances. Each load schedules a one-shot timer that reloads again after the
 * configured update rate, until stopTimer cancels it. The instance lock keeps the UI-side pick and
 * the timer-side reload apart.
 */
package com.am.adlib.ads.banner;

import android.content.Context;

import com.am.adlib.BService;
import com.am.adlib.Connectivity;
import com.am.adlib.ITLog;
import com.am.adlib.ITStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ITAdData 
{
	public static final String DEFAULT_BANNER_COMPANY = "AM";
	public static final String DEFAULT_BANNER_BASE_URL = "file:///android_asset/";
	public static final int DEFAULT_BANNER_ID = 0;
	public static final int DEFAULT_BANNER_REFRESH_RATE = 5;
	/**
	 * Age limit for saved data in minutes (300), compared against the minutes elapsed since the
	 * data was saved.
	 */
	public static final int FIVE_HOURS_IN_MINUTES = 60 * 5;
	
    /**
     * One object for every instance: getDefaultBanner rewrites its text on each call, and
     * getBanner copies refresh rates onto it.
     */
    private static ITAdBanner mDefaultBanner = new ITAdBanner(ITAdBanner.BannerType.Default);
	private int mCbs;
	private int mCbm;
	private int mStatProb;
	private boolean mActive;
	private boolean mStatSendEnabled;
	
	private ITAdBanner mBackfill;
	private List<ITAdBanner> mBanners;
	private double mBannersWeightSum;	
	private Context mContext;
	private Timer timer;	
	private TimerTask timerTask;
	private int mBannersUpdateRateInMilliseconds;	

	static
	{
		mDefaultBanner.setId(DEFAULT_BANNER_ID);
		mDefaultBanner.setCompany(DEFAULT_BANNER_COMPANY);
		mDefaultBanner.setBaseUrl(DEFAULT_BANNER_BASE_URL);
		mDefaultBanner.setRefreshRate(DEFAULT_BANNER_REFRESH_RATE);
	}
	
	public boolean isActive() 
	{
		return mActive;
	}

	public boolean isStatSendEnabled() 
	{
		return mStatSendEnabled;
	}

	public int getCbs() 
	{
		return mCbs;
	}

	public int getCbm() 
	{
		return mCbm;
	}

	public int getStatProb() 
	{
		return mStatProb;
	}

	public ITAdData(Context context)
	{
		mContext = context;
		mBackfill = new ITAdBanner(ITAdBanner.BannerType.Backfill);
		mBanners = new ArrayList<ITAdBanner>();
		
		// These defaults stand until a saved configuration is parsed; the update rate of 60000 ms
		// is one minute.
		mActive = true;
		mCbs = 100;
		mCbm = 0;
		
		mBannersUpdateRateInMilliseconds = 60000;
	}
	
	/**
	 * nextInt(3) yields 0, 1 or 2, and 2 falls to the default case, so each image is equally
	 * likely; the same shared object comes back every time.
	 */
	public ITAdBanner getDefaultBanner()
	{
		Random mySeed = new Random();
		int random = mySeed.nextInt(3);
		String image;
		
		switch (random) 
		{
		case 0:
			image = "default_banner1.png";
			break;
		case 1:
			image = "default_banner2.png";
			break;
		default:
			image = "default_banner3.png";
			break;
		}
		
		mDefaultBanner.setText("<html>" +
								"<head>" +
									"<style>body * {outline:none; -webkit-tap-highlight-color: rgba(0, 0, 0, 0);}body {position: absolute; margin:0; padding:0;} img, body{ width:100%; height:100%;}</style>" +
								"</head>" +
								"<body>" +
									"<a href=\"http://banners.example/\">" +
										"<img src=\" " + image + " \"/>" +
									"</a>" +
								"</body>" +
							   "</html>");
		return mDefaultBanner;
	}
	
	public ITAdBanner getBackfill()
	{
		// The default is built first even when connected, so its text is rewritten on every call.
		ITAdBanner banner = getDefaultBanner();
		if (Connectivity.isConnected(mContext))
		{
			banner = mBackfill;
		}
		
		return banner;
	}
	
	// The pick on the UI thread and the reload on the timer thread take turns, so the list and its
	// weight sum are never read halfway through a reload.
	public synchronized ITAdBanner getBanner()
	{
		ITAdBanner currentBanner;
		ITAdBanner banner = getDefaultBanner();
		if (Connectivity.isConnected(mContext))
		{
			if (!haveBanners())
			{
				boolean inBannersRequest = ITStorage.loadBoolean(mContext, ITStorage.PREF_DATA, ITStorage.KEY_IN_BANNERS_REQUEST);
				// While a banners request is flagged in storage, nothing is loaded, and the list
				// may stay empty so the default is returned.
				if (!inBannersRequest)
				{
					loadSavedBanners();
				}
			}
			else
			{
				ITLog.i("have banners.");
			}
			
			currentBanner  = getMostProbabilityBanner(mBanners, mBannersWeightSum);
			if(currentBanner != null)
			{
				banner = currentBanner;
				// The chosen banner's refresh rate is copied to the shared default, so a later
				// fallback keeps that pace.
				mDefaultBanner.setRefreshRate(currentBanner.getRefreshRate());
			}
		}				

		return banner;
	}
	
	/**
	 * Draws r in [0, weightSum) and walks the list, subtracting each weight until r falls below
	 * one; for example, weights 5, 3, 2 (sum 10) and r = 6.5 give 6.5 − 5 = 1.5 < 3, so the second
	 * banner. If the walk ends without a match, null is returned.
	 */
	private ITAdBanner getMostProbabilityBanner(List<ITAdBanner> sortedBanners, double weightSum){
		ITAdBanner currentBanner = null;

		if(weightSum > 0 && sortedBanners != null && sortedBanners.size() > 0) {
			Random seed = new Random();
			double random = seed.nextDouble() * weightSum;

			for(ITAdBanner banner : sortedBanners) {
				if(random < banner.getWeight()) {
					currentBanner = banner;
					break;
				}

				random = random - banner.getWeight();
			}
		}
		return currentBanner;
	}

	private boolean haveBanners() 
	{
		return mBannersWeightSum > 0 && mBanners != null && mBanners.size() > 0;
	}
	
	/**
	 * Runs from getBanner, already holding the reentrant lock, and from the timer thread.
	 */
	protected synchronized void loadSavedBanners() 
	{
		ITLog.i("Load saved banners.");
		try 
		{			
			String bannersInfo = ITStorage.loadString(mContext, ITStorage.PREF_DATA, ITStorage.KEY_BANNERS);
			if (bannersInfo.length() > 0) 
			{
				// The stored value is the save time in milliseconds, the divisor, then the JSON
				// rules.
				String splitData[] = bannersInfo.split(BService.BANNERS_DIVISOR);
				long savedDate = Long.parseLong(splitData[0]);
				String bannersRule = splitData[1];

				// Whole minutes since the save; data 299 minutes old is used, data 300 or more is
				// ignored and the current state is kept.
				int delta = (int)((System.currentTimeMillis() - savedDate) / 60000);
				
				if (delta < FIVE_HOURS_IN_MINUTES) 
				{
					ITLog.d("bannersRule: " + bannersRule);
					
					JSONObject json = new JSONObject(bannersRule);
					JSONObject jsonBackfill = json.getJSONObject("backfill");
					JSONArray jsonBanners = json.getJSONArray("banners");
					mActive = json.getBoolean("banner_active");
					mStatSendEnabled = json.getBoolean("statistics");
					mCbs = json.getInt("cbs");
					mCbm = json.getInt("cbm");
					mStatProb = json.getInt("stat_prob");
					// The JSON gives seconds; for example, 120 becomes 120000 ms.
					mBannersUpdateRateInMilliseconds = json.getInt("banners_update_rate") * 1000;
					
					mBackfill.setUseVp(jsonBackfill.getBoolean("use_vp"));
					mBackfill.setId(jsonBackfill.getInt("id"));
					mBackfill.setTextType(jsonBackfill.getInt("text_type"));
					
					int backfillRefreshRate = jsonBackfill.getInt("refresh_rate");
					// A non-positive rate keeps the backfill's existing refresh rate.
					if (backfillRefreshRate > 0)
					{
						mBackfill.setRefreshRate(backfillRefreshRate);
					}
						
					mBackfill.setWeight(jsonBackfill.getDouble("weight"));
					mBackfill.setCompany(jsonBackfill.getString("company"));
					mBackfill.setName(jsonBackfill.getString("name"));
					mBackfill.setText(jsonBackfill.getString("text"));
					mBackfill.setBaseUrl(jsonBackfill.getString("base_url"));
					
					// The sum and list are rebuilt from scratch; an exception partway leaves
					// whatever was parsed up to that point, and the catch only logs it.
					mBannersWeightSum = 0;
					mBanners.clear();
					
					for (int index = 0; index < jsonBanners.length(); index++ )
					{
						JSONObject jsonBanner = jsonBanners.getJSONObject(index);
						double weight = jsonBanner.getDouble("weight");
						mBannersWeightSum += weight;
						
						ITAdBanner banner = new ITAdBanner(ITAdBanner.BannerType.Regular);
						
						banner.setUseVp(jsonBanner.getBoolean("use_vp"));
						banner.setId(jsonBanner.getInt("id"));	
						banner.setTextType(jsonBanner.getInt("text_type"));
						
						int bannerRefreshRate = jsonBanner.getInt("refresh_rate");
						if (bannerRefreshRate > 0)
						{
							banner.setRefreshRate(bannerRefreshRate);
						}
							
						
						banner.setWeight(weight);
						banner.setCompany(jsonBanner.getString("company"));
						banner.setName(jsonBanner.getString("name"));
						banner.setText(jsonBanner.getString("text"));
						banner.setBaseUrl(jsonBanner.getString("base_url"));
						mBanners.add(banner);							
					}
					
					// Heaviest first, so the weighted walk usually matches after few steps.
					mBanners = sortDown(mBanners);
				}
			}
		} 
		catch (Exception e) 
		{
			ITLog.e("Exception occurred while parse saved banners.", e);
		}
		// Reached after success, stale data, an empty value or an exception, so reloads keep
		// recurring at the update rate.
		startTimer();
	}
	
	/**
	 * In-place bubble sort that swaps neighbours when the left one is lighter; equal weights keep
	 * their order and the same list is returned.
	 */
	private List<ITAdBanner> sortDown(List<ITAdBanner> banners)
	{        
		for (int index1 = banners.size(); index1 > 0; index1--)
		{
			for (int index2 = 0; index2 < index1 - 1; index2++)
			{
				if (banners.get(index2).getWeight() < banners.get(index2 + 1).getWeight())
				{
					ITAdBanner temp = banners.get(index2);
					banners.set(index2, banners.get(index2 + 1));
					banners.set(index2 + 1, temp);
				}
			}
		}
		
		return banners;
	}
	
	private void startTimer() 
	{		
		// Only one reload is pending at a time; calls while one is scheduled do nothing.
		if(timer == null && timerTask == null)
		{		
			timer = new Timer();
			 timerTask = new TimerTask() {
			
				@Override
			
				public void run() 
				{
					synchronized (ITAdData.this)
					{
						// A reload that stopTimer cancelled while it was starting does nothing.
						if (timerTask != this)
						{
							return;
						}
						// The fields are cleared before reloading so that loadSavedBanners' own
						// startTimer call schedules the next one-shot timer.
						timerTask = null;
						timer = null;
						loadSavedBanners();
					}
				}
			};
			
			// One-shot, using the update rate in effect when it is scheduled.
			timer.schedule(timerTask, mBannersUpdateRateInMilliseconds);
		}		
	}
	
	public synchronized void stopTimer() 
	{
		if(timer != null && timerTask != null)
		{
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;			
		}
	}
}
