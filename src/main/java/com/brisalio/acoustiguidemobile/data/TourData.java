/*
 * Static helpers that read per-tour, per-stop and per-map settings from tag strings through
 * TagParser, and combine them with download, purchase, unlock and permission checks to decide how
 * a tour behaves and whether it is available. Stop-visited and auto-trigger flags live in two
 * preference proxies whose keys join ids with the device locale, so each language keeps its own
 * flags. All shared state is static: the two proxies, the per-tour stop cache, the current quiz id
 * and the visited-listener list. Setting a stop visited for the first time notifies listeners
 * synchronously. Other helpers map beacons to stops, check beacon UUIDs, walk view trees to apply
 * theme colors and images, and list or sort tours.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extra data storage routines in addition to what is provided by Datastore/LookupHandler.
 *
 * Things such as state preferences, IAP status, converting {@link AutourBeacon AutourBeacons}
 * in a proper form etc, belong here.
 */
public class TourData {
	/**
	 * Interface handed to Preferences.create below; the locale parameter actually receives a
	 * combined key from getLocaleKey, such as "42_en_US", not a bare locale.
	 */
	interface StopVisitStatePref {
		void setVisited(boolean isVisited, String locale);
		boolean isVisited(boolean defVal, String locale);
	}

	/**
	 * Same pattern as StopVisitStatePref, but keyed by tour, stop and locale through
	 * getAutoTriggerLocaleKey.
	 */
	interface AutoTriggerStatePref {
		void setStopTriggered(boolean isTriggered, String locale);
		boolean isStopTriggered(boolean defVal, String locale);
	}

	/**
	 * Both proxies are built when the class loads, so Autour.getAndroidApplication() must already
	 * return the application before TourData is first touched.
	 */
	private static StopVisitStatePref pref = Preferences.create(StopVisitStatePref.class, Autour.getAndroidApplication());
	private static AutoTriggerStatePref autoTriggerStatePref = Preferences.create(AutoTriggerStatePref.class, Autour.getAndroidApplication());
    /**
     * Plain static value with no synchronization; set and read only through setCurrentQuiz and
     * getCurrentQuizId in this class.
     */
    public static long currentQuizId;
	/**
	 * Cache filled by getTourStops, keyed by tour uid; each LinkedHashMap keeps the order of
	 * tour.stops.
	 */
	public static Map<Long, LinkedHashMap<Long, Stop>> stopsByTourIds = new HashMap<Long, LinkedHashMap<Long, Stop>>();

    /* tour color stuff */

	/**
	 * Get a color associated with the tour.
	 * 
	 * If a color is not associated, returns black.
	 */
	public static int tourColorByTour(Tour tour) {
		// Any exception while reading or parsing the tag, for example a value Color.parseColor
		// rejects, falls through to black. Both a "0x" and a "#" prefix are stripped before one
		// "#" is added back, so "0xFF8800" and "#FF8800" both become "#FF8800".
		try {
			String color = new TagParser().valueForTag(tour.tags, "color", null, null, null);
			return Color.parseColor("#"+color.replace("0x", "").replace("#",""));
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	/**
	 * Returns current itself if it is among the tours containing the stop; otherwise returns the
	 * tour with the smallest "ordinal" tag. Ties keep the earlier tour, so ordinals 3, 1, 1 pick
	 * the second tour. Returns null for a null stop or when no tour lists the stop.
	 */
	public static Tour tourByStop(Stop stop, Tour current) {
		Tour tour = null;
		int lowestOrdinal = 0;
		if(stop != null) {
			// Datastore lookup for tours whose "stops" field holds this stop uid.
			List<Tour> tours = LookupHandler.fetch_field("stops", ""+stop.uid, Tour.class);
			for (Tour t : tours) {
				if (current != null && current.uid == t.uid) {
					return t;
				}
				int ordinal = new TagParser().intValueForTag(t.tags, "ordinal");
				// The tour == null test makes the first tour the baseline whatever its ordinal, so
				// the starting lowestOrdinal of 0 never blocks it.
				if(tour == null || (ordinal < lowestOrdinal )) {
					tour = t;
					lowestOrdinal = ordinal;
				}
			}
		}
		return tour;
	}

	public static boolean isQuizStop(Stop stop) {
		// A null or empty stop_type is never a quiz.
		return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz");
	}

	public static boolean isQuestionStop(Stop stop) {
		return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question");
	}


	/**
	 * Get a tour associated with this stop.
	 *
	 * If a stop is in several tours, the one with the first
	 * ordinal number is used.
	 */
	public static Tour tourByStop(Stop stop) {
		return tourByStop(stop, null);
	}

    /**
     * Flags are per tour, stop and device locale; the same stop triggered in another tour or
     * language counts as not triggered.
     */
    public static void setStopTriggerState(long tourId, long stopId) {
        autoTriggerStatePref.setStopTriggered(true, getAutoTriggerLocaleKey(tourId, stopId));
    }

    public static boolean wasStopTriggered(long tourId, long stopId) {
        return autoTriggerStatePref.isStopTriggered(false, getAutoTriggerLocaleKey(tourId, stopId));
    }

	/**
	 * The check before writing makes listeners fire only on the first visit for this stop and
	 * locale; later calls do nothing.
	 */
	public static void setStopVisitState(long stopId) {
        if(!pref.isVisited(false, getLocaleKey(stopId))) {
            pref.setVisited(true, getLocaleKey(stopId));
            for (Iterator<VisitedListener> iter = new ArrayList<VisitedListener>(visitedListeners).iterator(); iter.hasNext(); ) {  // copy, so listeners may unregister while being notified
                iter.next().onStopVisited(stopId);
            }
        }
	}

	/**
	 * Reads under the current locale, so switching device language shows stops as unvisited until
	 * they are visited again.
	 */
	public static boolean wasStopVisited(long stopId) {
		return pref.isVisited(false, getLocaleKey(stopId));
	}

    public static interface VisitedListener {
        public void onStopVisited(long stopId);
    }

    /**
     * Not synchronized; setStopVisitState iterates over a copy, but adding or removing from
     * another thread is not guarded.
     */
    private static final List<VisitedListener> visitedListeners = new ArrayList<VisitedListener>();
    public static void addStopVisitedListener(VisitedListener l) {
        visitedListeners.add(l);
    }
    public static void removeStopVisitedListener(VisitedListener l) {
        visitedListeners.remove(l);
    }

	/**
	 * Whether or not to show a tour on map.
	 */
	public static boolean tourIsShowOnMap(Tour tour) {
		boolean showOnMap = new TagParser().boolValueForTag(tour.tags, "show_on_map", true, true);
		return showOnMap;
	}

	/**
	 * Is the map in "GPS mode", i.e. should we show and process GPS info?
	 */
	public static boolean isGPSMap(SiteMap map) {
		// The permission check comes first, so without the OnlineMapOrGPS permission the result is
		// false whatever the "gps" tag says.
		boolean isPermitted = PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS);

		// if they haven't been given permission then just reject now
		if (!isPermitted) {
			return false;
		}

		boolean gps = new TagParser().boolValueForTag(map.tags, "gps");

		return gps;
	}

    /**
     * Is the map in "GPS mode", i.e. should we show and process GPS info?
     */
    public static boolean isGPSMapRegardlessOfPermissions(SiteMap map) {
        // Same tag test as isGPSMap with no permission check, for callers that need the configured
        // mode itself.
        boolean gps = new TagParser().boolValueForTag(map.tags, "gps");
        return gps;
    }

	/**
	 * Does the tour have a "gps" tag?
	 */
	public static boolean isGPSTour(Tour tour) {
		// As in isGPSMap, a missing permission forces false before the tag is read.
		boolean isPermitted = PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS);

		// if they haven't been given permission then just reject now
		if (!isPermitted) {
			return false;
		}

        boolean gps = new TagParser().boolValueForTag(tour.tags, "gps");
		return  gps;
	}

    public static boolean isGPSTourRegardlessOfPermissions(Tour tour) {
        boolean gps = new TagParser().boolValueForTag(tour.tags, "gps");
        return  gps;
    }

	/**
	 * Is the tour linear, i.e. does it require going
	 * through stops sequentially?
	 */
	public static boolean isLinear(Tour tour) {
		boolean hasLinear = new TagParser().boolValueForTag(tour.tags, "linear", true, false);
        return hasLinear;
	}

	/**
	 * Does the tour have an "beacons" tag?
	 */
	public static boolean isBeaconifiedTour(Tour tour) {
		// Uses the NearMe permission type, not OnlineMapOrGPS; without it beacon features report
		// off.
		boolean isPermitted = PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.NearMe);

		// if they haven't been given permission then just reject now
		if (!isPermitted) {
			return false;
		}

        boolean beacons = new TagParser().boolValueForTag(tour.tags, "beacons");
		return  beacons;
	}

    /**
     * Does the tour have an "beacons" tag?
     */
    public static boolean isBeaconifiedTourRegardlessOfPermissions(Tour tour) {
        // Tag-only version of isBeaconifiedTour.
        boolean beacons = new TagParser().boolValueForTag(tour.tags, "beacons");
        return  beacons;
    }

	/**
	 * Is the tour allow user to download media as stream.
	 */
	public static boolean isAllowStreamingTour(Tour tour) {
		boolean isAllowStreaming = new TagParser().boolValueForTag(tour.tags, "allow_streaming", true, true);
		return isAllowStreaming;
	}

	/**
	 * Is the tour tag mandatory?
	 */
	public static boolean isMandatoryTour(Tour tour) {
		boolean isMandatory = new TagParser().boolValueForTag(tour.tags, "mandatory", true, true);
		return isMandatory;
	}

    public static boolean isAutoTriggerTour(Tour tour) {
		// Read with the shorter boolValueForTag overload, unlike the tags above that pass two
		// extra arguments.
		boolean isAutoTrigger = new TagParser().boolValueForTag(tour.tags, "gps_trigger");
		return isAutoTrigger;
	}

    public static boolean isBeaconAutoTriggerTour(Tour tour) {
        boolean isAutoTrigger = new TagParser().boolValueForTag(tour.tags, "beacon_trigger");
        return isAutoTrigger;
    }

	public static boolean isShareEnabled(Tour tour) {
		boolean isShareEnabled = new TagParser().boolValueForTag(tour.tags, "share", true, true);
		return isShareEnabled;
	}

	public static boolean isSharePhotoEnabled(Tour tour) {
		boolean isSharePhotoEnabled = new TagParser().boolValueForTag(tour.tags, "photo_share", true, true);
		return isSharePhotoEnabled;
	}
    public static boolean isIAPFreeOnAndroid(Tour tour) {
        // The three free_iap_* tags feed isTourNeedPurchase, which picks the web or Google one by
        // the build's in-app product provider; free_iap_android counts for both.
        boolean iapFreeForAndroid = new TagParser().boolValueForTag(tour.tags, "free_iap_android", true, false);
        return iapFreeForAndroid;
    }

    public static boolean isIAPFreeOnGoogle(Tour tour) {
        boolean iapFreeForGoogle = new TagParser().boolValueForTag(tour.tags, "free_iap_google", true, false);
        return iapFreeForGoogle;
    }

    public static boolean isIAPFreeOnWeb(Tour tour) {
        boolean iapFreeForWeb = new TagParser().boolValueForTag(tour.tags, "free_iap_web", true, false);
        return iapFreeForWeb;
    }

	/**
	 * Returns true when the tour's item list holds at least one entry of type "tour" (any case),
	 * i.e. a tour that nests other tours; false if the tour or its items are missing.
	 */
	public static boolean hasTour(long tourId) {
		Tour tour = Datastore.getVersionById(tourId, Tour.class);
		if (tour != null && tour.items != null) {
			for (Tour.ItemRef itemRef : tour.items) {
				if (itemRef.type.equalsIgnoreCase("tour")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Starts from the app-wide default radius in AMConfig, then lets a "gps_trigger_radius" tag
	 * override it; the value stays in the configured distance unit.
	 */
	public static int getTourAutoTriggerRadiusInDistanceUnit(Tour tour) {
		int triggerRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
		triggerRadius = new TagParser().intValueForTag(tour.tags, "gps_trigger_radius", triggerRadius, triggerRadius);
		return triggerRadius;
	}

    /**
     * Converts to meters only for imperial units: a radius of 100 feet becomes 100 × 0.3048 =
     * 30.48 m, while metric values pass through unchanged.
     */
    public static double getTourAutoTriggerRadius(Tour tour) {
		double triggerRadius = getTourAutoTriggerRadiusInDistanceUnit(tour);
		if(AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL) {
			triggerRadius *= 0.3048;  // feet to meters
		}
		return triggerRadius;
	}

	public static boolean isStopShareEnabled(Stop stop) {
		boolean isStopShareEnabled = new TagParser().boolValueForTag(stop.tags, "share", true, true);
		return isStopShareEnabled;
	}

	public static boolean isStopSharePhotoEnabled(Stop stop) {
		boolean isStopSharePhotoEnabled = new TagParser().boolValueForTag(stop.tags, "photo_share", true, true);
		return isStopSharePhotoEnabled;
	}

	public static boolean isOfflineMapEnabled(Tour tour) {
		boolean isOfflineMapEnabled = new TagParser().boolValueForTag(tour.tags, "offline_map");
		return isOfflineMapEnabled;
	}

	public static String getTourProductID(Tour tour) {
		// An empty string means the tour has no product and is treated as not for sale by
		// isTourNeedPurchase.
		String productID = new TagParser().valueForTag(tour.tags, "product_id", "");
		return productID;
	}

	/**
	 * Keeps only stops that exist in the Datastore and have content in the current language, in
	 * tour.stops order.
	 */
	public static ArrayList<Long> getTourStopID(Tour tour) {

		ArrayList<Long> ids = new ArrayList<Long>();

		for (Long stopId: tour.stops) {
			Stop stop = Datastore.getStopById(stopId);
			if(stop != null && stop.hasLanguage()) {
				ids.add(stop.uid);
			}
		}
		return ids;
	}

	/**
	 * Once a tour's map is cached, later calls return that same map object without rereading the
	 * Datastore, and callers share it with the cache.
	 */
	public static Map<Long, Stop> getTourStops(Tour tour) {
		if(stopsByTourIds.containsKey(tour.uid)) {
			return stopsByTourIds.get(tour.uid);
		}

		LinkedHashMap<Long, Stop> stopIdToStopMap = new LinkedHashMap<Long, Stop>();
		for (Long stopId: tour.stops) {
			Stop stop = Datastore.getStopById(stopId);
			if(stop != null && stop.hasLanguage()) {
				stopIdToStopMap.put(stop.uid, stop);
			}
		}
		stopsByTourIds.put(tour.uid, stopIdToStopMap);
		return stopIdToStopMap;
	}

	/**
	 * Without a cache entry it scans the stops and stops at the first usable one, without filling
	 * the cache; with one it uses the cached map's size.
	 */
	public static boolean hasAtLeastOneStop(Tour tour) {
		if (!stopsByTourIds.containsKey(tour.uid)) {
			for (Long stopId : tour.stops) {
				Stop stop = Datastore.getStopById(stopId);
				if (stop != null && stop.hasLanguage()) {
					return true;
				}
			}
			return false;
		}
		else {
			return stopsByTourIds.get(tour.uid) != null && stopsByTourIds.get(tour.uid).size() > 0;
		}
	}
	public static boolean isTourAvailable(Tour tour) {
		// A tour is available only when it is non-null, needs no download, needs no purchase and
		// is unlocked; the checks run in that order and stop at the first failure.
		return tour != null && !isTourNeedDownload(tour) && !isTourNeedPurchase(tour) && !isTourNeedUnlock(tour);
	}

	public static boolean isTourNeedDownload(Tour tour) {
		// No download set for this tour and language counts as nothing to download.
		DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
		return downloadSet != null && !downloadSet.isDownloaded();
	}

	public static boolean isTourCurrentlyDownloading(Tour tour)
	{
		DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
		// Any progress above zero counts as downloading; a set with no progress yet reports false.
		return  ds != null && ds.getDownloadProgress() > 0;
	}

	public static boolean isTourNeedUnlock(Tour tour) {
		return !ContentLock.get().isUnlocked(tour);
	}

	public static boolean isTourNeedPurchase(Tour tour) {
		// When the app sells only an unlock-all product, any tour with its own product id is
		// checked against the unlock-all product instead; tours without a product id stay free.
		String productID = getTourProductID(tour);
		if (AMConfig.isUnlockAllToursOnly() && !TextUtils.isEmpty(productID)) {
			productID = AMInAppProduct.unlockAllProductID;
		}

		// The provider decides which free tag applies: a web provider honours free_iap_web, any
		// other honours free_iap_google, and free_iap_android applies either way.
		boolean isFreeTour = tour != null && (
				isIAPFreeOnAndroid(tour)
						|| (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) == BuildConfigUtil.InAppProductProvider.WEB && isIAPFreeOnWeb(tour))
						|| (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) != BuildConfigUtil.InAppProductProvider.WEB && isIAPFreeOnGoogle(tour))
		);

		if (!TextUtils.isEmpty(productID)) {
			InAppProduct iapProduct = InAppProduct.fromID(productID);
			// Purchase is needed only if unlock-all has not been bought, the product is known, the
			// tour is not tagged free and the product is not purchased. For example, a tour with
			// product id "p1", no free tags and p1 not purchased returns true; owning unlock-all
			// makes it false.
			return !AMInAppProduct.hasUnlockAll() && iapProduct != null && !isFreeTour && !iapProduct.isPurchased();
		} else {
			return false;
		}
	}

	/**
	 * Collects product ids from home-screen tour items and from tours nested one level inside them
	 * through "tour" items; the list is not de-duplicated, so a shared id can appear more than
	 * once.
	 */
	public static ArrayList<String> allProductIDs() {
		ArrayList<String> productIDs = new ArrayList<String>();
		for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
			if (item.getType().equals(AMHomeModel.Type.Tour)) {
				Tour tour = item.getTour();
				if (tour != null) {
					String productID = new TagParser().valueForTag(tour.tags, "product_id", "");
					if (!TextUtils.isEmpty(productID)) {
						productIDs.add(productID);
					}
					for (Tour.ItemRef ref : tour.items) {
						if (ref.type.equals("tour")) {
							Tour tour2 = Datastore.getVersionById(ref.object_id, Tour.class);
							if (tour2 != null) {
								productID = new TagParser().valueForTag(tour2.tags, "product_id", "");
								if (!TextUtils.isEmpty(productID)) {
									productIDs.add(productID);
								}
							}
						}
					}
				}
			}
		}
		return productIDs;
	}

	/**
	 * Unlike allProductIDs, only top-level home tours are included; nested tours are not visited.
	 * Tours without a product id are left out.
	 */
	public static Map<Tour, String> allToursToProductIDMap() {
		Map<Tour, String> productIDs = new HashMap<Tour, String>();
		for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
			if (item.getType().equals(AMHomeModel.Type.Tour)) {
				Tour t = item.getTour();
				if (t != null) {
					String productID = new TagParser().valueForTag(t.tags, "product_id", "");
					if (!TextUtils.isEmpty(productID)) {
						productIDs.put(t, productID);
					}
				}
			}
		}
		return productIDs;
	}

    /**
     * Counts quiz and stop items that have a non-empty title in the current language. A non-empty
     * items list is used and quizzes is then ignored; quizzes is counted only when items is null
     * or empty. For example, items of two titled stops and one untitled quiz gives 2.
     */
    public static int getNumberOfItems(Long tour_id) {
        int numberOfItems = 0;
        Tour tour = Datastore.getVersionById(tour_id, Tour.class);
        if (tour != null && (tour.quizzes != null || tour.items != null)) {
            if(tour.items != null && tour.items.size() > 0) {
                for (Tour.ItemRef ref : tour.items) {
                    boolean quiz = false;
                    boolean stop = false;
                    // Types other than "quiz" and "stop" leave both flags false and are not
                    // counted.
                    switch (ref.type) {
                        case "quiz":
                            quiz = true;
                            break;
                        case "stop":
                            stop = true;
                            break;
                    }

                    if (quiz) {
                        QuizModel quizModel = Datastore.getVersionById(ref.object_id, QuizModel.class);
                        if (quizModel != null && Util.byLanguage(quizModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quizModel.i18n).title)) {
                            ++numberOfItems;
                        }
                    } else if (stop) {
                        Stop stopModel = Datastore.getVersionById(ref.object_id, Stop.class);
                        if (stopModel != null && stopModel.hasLanguage() && !TextUtils.isEmpty(stopModel.byLanguage().title)) {
                            ++numberOfItems;
                        }
                    }
                }
            }
            else if(tour.quizzes != null && tour.quizzes.size() > 0) {
                for (Long q : tour.quizzes) {
                    QuizModel quizModel = Datastore.getVersionById(q, QuizModel.class);
                    if (quizModel != null && Util.byLanguage(quizModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quizModel.i18n).title)) {
                        ++numberOfItems;
                    }
                }
            }
        }

        return numberOfItems;
    }

    /**
     * Only the first quiz of the tour is considered; if it has no title in the
     * current language, 0 is returned.
     */
    public static long getFirstQuizId(Long tour_id)
    {
        long quizId = 0;

        Tour tour = Datastore.getVersionById(tour_id, Tour.class);
        if (tour != null && (tour.quizzes != null || tour.items != null)) {
            // Items take precedence over the quizzes list, as in getNumberOfItems.
            if(tour.items != null && tour.items.size() > 0) {
                for (Tour.ItemRef ref : tour.items) {
                    if (ref.type.equals("quiz")) {

                        QuizModel quizModel = Datastore.getVersionById(ref.object_id, QuizModel.class);
                        if (quizModel != null && Util.byLanguage(quizModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quizModel.i18n).title)) {
                            quizId = quizModel.uid;
                        }
                        // Returns on the first quiz item whether or not its title check passed, so
                        // later quizzes are never considered.
                        return quizId;
                    }

                }
            }
            else if(tour.quizzes != null && tour.quizzes.size() > 0){
                for(Long q : tour.quizzes) {
                    QuizModel quizModel = Datastore.getVersionById(q, QuizModel.class);
                    if (quizModel != null && Util.byLanguage(quizModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quizModel.i18n).title)) {
                        quizId = quizModel.uid;
                    }
                    // Returns inside the loop, so only the first entry of tour.quizzes is
                    // examined.
                    return quizId;
                }
            }
        }
        return quizId;
    }



    public static void setCurrentQuiz(long quizId)
    {
        currentQuizId = quizId;
    }
    public static long getCurrentQuizId()
    {
        return currentQuizId;
    }

    /**
     * Obtain the top-left map coordinate
     *
     * @param map
     * @return the top-left map coordinate
     */
    public static GeoUtil.Coordinate getMapTopLeftCoordinate(SiteMap map) {
        // The tag is expected as two numbers joined by "x"; "48.85x2.35" gives a coordinate built
        // from 48.85 and 2.35 in that order.
        String mapTopLeftCoordinate = new TagParser().valueForTag(map.tags, "map_top_left_coordinate", null, null, null);
        if(mapTopLeftCoordinate != null && mapTopLeftCoordinate.contains("x")) {
            String[] latLngStrings = mapTopLeftCoordinate.split("x");
            try {
                return new GeoUtil.Coordinate(Double.valueOf(latLngStrings[0]), Double.valueOf(latLngStrings[1]));
            }
            catch (NumberFormatException e) {
                Debug.print("WARNING: Invalid top-left map coordinate: " + mapTopLeftCoordinate);
                // Both a missing tag and a non-numeric part fall back to (0.0, 0.0) after logging
                // a warning.
                return new GeoUtil.Coordinate(0.0, 0.0);
            }
        }
        Debug.print("WARNING: Invalid top-left map coordinate: " + mapTopLeftCoordinate);
        return new GeoUtil.Coordinate(0.0, 0.0);
    }

    /**
     * Obtain the bottom-right map coordinate
     *
     * @param map
     * @return the bottom-right map coordinate
     */
    public static GeoUtil.Coordinate getMapBottomRightCoordinate(SiteMap map) {
        // Same "AxB" format and (0.0, 0.0) fallback as getMapTopLeftCoordinate, read from the
        // bottom-right tag.
        String mapBottomRightCoordinate = new TagParser().valueForTag(map.tags, "map_bottom_right_coordinate", null, null, null);
        if(mapBottomRightCoordinate != null && mapBottomRightCoordinate.contains("x")) {
            String[] latLngStrings = mapBottomRightCoordinate.split("x");
            try {
                return new GeoUtil.Coordinate(Double.valueOf(latLngStrings[0]), Double.valueOf(latLngStrings[1]));
            }
            catch (NumberFormatException e) {
                Debug.print("WARNING: Invalid bottom-right map coordinate: " + mapBottomRightCoordinate);
                return new GeoUtil.Coordinate(0.0, 0.0);
            }
        }
        Debug.print("WARNING: Invalid bottom-right map coordinate: " + mapBottomRightCoordinate);
        return new GeoUtil.Coordinate(0.0, 0.0);
    }

    /**
     * Returns the first tour containing the stop whose show_on_map setting is true, or null when
     * none qualifies; the order is whatever Datastore.toursFromStopId yields.
     */
    public static Tour mapTourForStopId(long stopId) {
        Iterable<Tour> iterable = Datastore.toursFromStopId(stopId);
        return Iterables.find(iterable, new Predicate<Tour>() {
            @Override
            public boolean apply(Tour input) {
                return TourData.tourIsShowOnMap(input);
            }
        }, null);
    }

    /*
     * Beacon stuff
     */

    public static Map<VersionedModel, Collection<AutourBeacon>> createStopToBeaconMap() {
        // Inverts each beacon's references into a model-to-beacons map, so a beacon that refers to
        // several models appears in each of their collections. Null beacons are skipped, and
        // grouping depends on VersionedModel's equals and hashCode.
        Iterable<AutourBeacon> beacons = AutourBeacon.allBeacons();
        Map<VersionedModel, Collection<AutourBeacon>> map = new HashMap<VersionedModel, Collection<AutourBeacon>>();
        for (AutourBeacon b : beacons) {
            if (b != null) {
                for (VersionedModel m : b.getRefs()) {
                    Collection<AutourBeacon> collection = map.get(m);
                    if (collection == null) {
                        collection = new ArrayList<AutourBeacon>();
                        map.put(m, collection);
                    }
                    collection.add(b);
                }
            }
        }
        return map;
    }

    /**
     * One shared Matcher is reused for every check; a Matcher holds state and is not safe across
     * threads, which is why getBeacon locks on it. The pattern takes only the 8-4-4-4-12 hex
     * layout, in either letter case.
     */
    private final static Matcher uuidMatcher = Pattern.compile("([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}").matcher("");

    /**
     * Returns the beacon with the given id, or null if its UUID
     * is missing or not a well-formed UUID.
     */
    public static AutourBeacon getBeacon(long uid) {
        AutourBeacon beacon = Datastore.getVersionById(uid, AutourBeacon.class);

        if (beacon.getUUID() == null) return null;
        // reset(input) followed by matches() must run as one step under the lock, or two callers
        // could test each other's UUIDs.
        synchronized (uuidMatcher) {
            uuidMatcher.reset(beacon.getUUID());
            boolean match = uuidMatcher.matches();
            // The no-argument reset keeps the matched input but rewinds state; the input is
            // replaced by the next reset(input).
            uuidMatcher.reset(); // release the matched input
            if (!match) return null;
        }

        return beacon;
    }

    /**
     * Depth-first: each child is themed before its own children, and nested ViewGroups are handled
     * recursively to any depth.
     */
    public static void updateViewsTheme(ViewGroup viewGroup) {
        for (int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            View v = viewGroup.getChildAt(idx);
            updateViewTheme(v);
            if (v instanceof  ViewGroup) {
                updateViewsTheme((ViewGroup)v);
            }
        }
    }

    private static void updateViewTheme(View v) {
        // Tags follow "theme-<kind>-<name>"; "theme-textcolor-primary" splits into theme,
        // textcolor and primary, so the kind is element 1 and the theme key is element 2.
        String tag = (String)v.getTag();
        if (tag != null && tag.startsWith("theme-")) {
            String[] themeElement = tag.split("-");
            if (themeElement[1].equalsIgnoreCase("color")) {
                // "color" sets the background; "textcolor" and "image" cast the view to TextView
                // or ImageView, so those tags belong only on views of that type.
                v.setBackgroundColor(AMConfig.getThemeColor(themeElement[2]));
            } else if (themeElement[1].equalsIgnoreCase("textcolor")) {
                ((TextView)v).setTextColor(AMConfig.getThemeColor(themeElement[2]));
            } else if (themeElement[1].equalsIgnoreCase("image")) {
                Debug.print("ImageResourcesID=" + AMConfig.getThemeImageId(themeElement[2]));
                ((ImageView)v).setImageResource(AMConfig.getThemeImageId(themeElement[2]));
            }
        }
    }

    public static void deleteVisitStatusPref(Context context) {
        // Clears every entry in the shared-preferences file named by the interface's canonical
        // name and commits synchronously.
        context.getSharedPreferences(StopVisitStatePref.class.getCanonicalName(), Context.MODE_PRIVATE)
                .edit().clear().commit();
    }

    public static void deleteAutoTriggerPref(Context context) {
        context.getSharedPreferences(AutoTriggerStatePref.class.getCanonicalName(), Context.MODE_PRIVATE)
                .edit().clear().commit();
    }

    /**
     * Uses the application's current configuration locale; stop 42 under en_US yields "42_en_US".
     */
    private static String getLocaleKey(long stopId) {
        String locale = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(stopId)  + "_" + locale;
    }

    private static String getAutoTriggerLocaleKey(long tourId,  long stopId) {
        // Tour 7 and stop 42 under en_US yield "7_42_en_US", so trigger flags are separate per
        // tour, stop and language.
        String locale = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(tourId) + "_" + String.valueOf(stopId)  + "_" + locale;
    }

	/**
	 * A tour counts as downloadable when TourDownloader finds at least one bundle for it in the
	 * current language; results are ordered by TaggedOrdinalComparator.
	 */
	public static List<Tour> getDownloadableTours() {
		String lang = Datastore.get_language();
		List<Tour> downloadableTours = new ArrayList<Tour>();
		Iterable<Tour> tours = Datastore.iterate(new TypeReference<Tour>() {});
		for (Tour t: tours) {
			if (TourDownloader.bundlesForTour(t, lang).size() > 0)
				downloadableTours.add(t);
		}
		Collections.sort(downloadableTours, new Datastore.TaggedOrdinalComparator());
		return downloadableTours;
	}
	
	/**
	 * Keeps tours that exist and have content in the current language, then orders them by
	 * TaggedOrdinalComparator, the same order as getDownloadableTours.
	 */
	public static List<Tour> sortedTours() {
		List<Tour> retValue = new ArrayList<Tour>();
		for(long tid :Datastore.getTourIds()){
			Tour tour = Datastore.getTour(tid);
			if(tour != null && tour.hasLanguage())
				retValue.add(tour);
		}
		Collections.sort(retValue, new Datastore.TaggedOrdinalComparator());
		return retValue;
	}
		
}
