/*
 * Tracks in-app purchases of content packs by product tag, tying Google Play Billing to the local
 * datastore and to per-tag download sets. queryPrices rebuilds the tag_to_state map from stored
 * parcels, then queues billing requests that mark owned products downloadable and fill in prices.
 * initiatePurchase either launches the billing flow or, for free or owned items, marks the tag
 * DOWNLOADING; onPurchasesUpdated verifies a finished purchase and does the same. Downloads run
 * one tag at a time through startNextDownload and onDownloadComplete, which share tag_downloading,
 * and status changes are broadcast to registered delegates. Billing requests wait in a queue and
 * run only while the client connection is ready.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Parcel;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.util.Base64;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for the billing connection, purchase updates, download progress and
 * completion, and queued-task completion, so all these callbacks land on this one instance.
 */
public class AutourIAP implements ICancellableTask.ICompletionListener, DownloadSet.IOnDownloadProgressListener,
DownloadSet.IOnDownloadCompleteListener, PurchasesUpdatedListener, BillingClientStateListener {
	
	/**
	 * A deferred billing call; run receives a ready client, and a non-null returned task makes
	 * runNextBillingRequest wait for that task to end before running the next request.
	 */
	protected interface IBillingRequest {
		public ICancellableTask run(BillingClient client);
	}
	
	// tags: stored raw, not parsed
	private static class State {
		public Status status;
		public String sku; // google's sku for this tag
		public DownloadSet downloadset;
		public String tags;
		public String price;
	}
	
	/**
	 * Fields Jackson reads from a purchase's original JSON in verifyPurchase; productId is mapped
	 * back to a tag through tagForSku.
	 */
	protected static class PurchaseData {
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;
	}

	/**
	 * Fields read from a SKU details JSON in queryPrices, where only productId and price are used.
	 */
	protected static class ProductData {
		public String productId;
		public String type;
		public String price;
		public String title;
		public String description;
	}

	/**
	 * Outcome of verifyPurchase; tag and state may be null when the JSON can't be parsed or the
	 * product id matches no known tag, so callers read state only when success is true.
	 */
	protected static class PurchaseResult {
		public final boolean success;
		public final String tag;
		public final State state;

		public PurchaseResult(boolean success, String tag, State state) {
			this.success = success;
			this.tag = tag;
			this.state = state;
		}
	}

	/**
	 * queryPrices sets the starting value, initiatePurchase moves to PURCHASING or DOWNLOADING,
	 * and download completion ends at PURCHASED or falls back to DOWNLOADABLE.
	 */
	public enum Status {
		UNAVAILABLE,       // SKU not found in Google acct
		UNPURCHASED,       // SKU can be purchased
		PURCHASING,        // waiting for purchase in progress
		DOWNLOADING,       // downloading
		DOWNLOADABLE,      // already purchased, ready to download
		PURCHASED,         // already downloaded
	}
	
	/**
	 * Every callback is made on each registered delegate in the order they were registered.
	 */
	public interface Delegate {
		public void onDownloadComplete(String tag);
		public void onDownloadError(String tag, Exception e);
		public void onDownloadProgress(String tag, int progress_percent);
		public void onIAPStatusUpdate();
	}
	/**
	 * Called again after a download to re-read its final state, so a fresh set built here reflects
	 * the files on disk.
	 */
	public interface DataSource {
		public DownloadSet getDownloadSetForIAPTag(String tag);
	}

	private static final TagParser tagParser = new TagParser();
	
	private BillingClient billingClient;
	
	/**
	 * Keyed by product tag; each queryPrices call rebuilds it from scratch, dropping any download
	 * set it held.
	 */
	private Map<String, State> tag_to_state;
	private List<Delegate> delegates;
	/**
	 * FIFO queue of billing calls waiting for a ready connection.
	 */
	private List<IBillingRequest> requests;
	private DataSource datasource;
	/**
	 * Tag whose download set is running, or null; while it is set, startNextDownload starts
	 * nothing else, so only one download runs at a time.
	 */
	private String tag_downloading;


	// #################### Construction ####################
	public AutourIAP(DataSource datasource) {
		Context context =AutourApplication.getInstance().getApplicationContext();

		// Purchase results arrive at onPurchasesUpdated because this instance is set as the
		// client's listener.
		billingClient = BillingClient.newBuilder(context)
			.enablePendingPurchases()
				.setListener(this)
			.build();

		this.datasource = datasource;
		this.delegates = new ArrayList<Delegate>();
		this.tag_to_state = new HashMap<String, State>();
		this.requests = new ArrayList<IBillingRequest>();
		this.tag_downloading = null;
	}
	
	
	// #################### Checkout ####################
	
	public void initiatePurchase(final Activity activity, final String tag) {
		final State state = tag_to_state.get(tag);
		// A missing state, an unpurchased tag without a SKU, or an unavailable tag is reported as
		// an error.
		if (state == null || (state.status == Status.UNPURCHASED && state.sku == null)
		|| state.status == Status.UNAVAILABLE) {
			reportError(tag, S.IAP_UNAVAILABLE());
			return;
		}
		// Any other status than UNPURCHASED or DOWNLOADABLE (already purchasing, downloading or
		// purchased) is ignored without a report.
		if (state.status != Status.UNPURCHASED && state.status != Status.DOWNLOADABLE) {
			return;
		}
		if (state.status == Status.UNPURCHASED) {
			// A tag marked free skips billing: it is recorded as purchased at once and queued for
			// download.
			if (tagParser.boolValueForTag(state.tags, "free")) {
				Datastore.set_tag_state(tag, Datastore.TagState.PURCHASED);
				state.status = Status.DOWNLOADING;
			}
			else {
				state.status = Status.PURCHASING;
			}
		}
		else { // ready to download
			state.status = Status.DOWNLOADING;
		}
		
		fireStatusUpdate();
		
		// Building the download set runs on the thread pool; the foreground step then checks free
		// space before either launching billing or starting the download queue.
		BackgroundTask<State, Exception> task = new BackgroundTask<State, Exception>(new Handler(), BackgroundTask.threadpool, state) {
			@Override
			public Exception doInBackground(State state) {
				try {
					if (state.downloadset == null) {
						ensureDownloadSet(state);
					}
					return null;
				}
				catch (Exception e) {
					return e;
				}
			}

			@Override
			public void doInForeground(Exception e) {
				if (e == null) {
					// checkDownloadSpace reports the error itself, so nothing more is done here
					// when it returns false.
					if (checkDownloadSpace(state)) {
						if (state.status == Status.PURCHASING) {
							startPurchase(activity, tag, state);
						}
						else {
							startNextDownload();
						}
					}
				}
				else {
					reportError(tag, e);
				}
			}
		};
		task.start();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
		boolean success = false;
		// Only a single-purchase update is handled; a null, empty or multi-item list counts as
		// failure.
		if (purchasesList != null && purchasesList.size() == 1) {
			Purchase purchase = purchasesList.get(0);
			int responseCode = billingResult.getResponseCode();
			Log.i("iab", "onPurchasesUpdated: " + purchase.getOrderId() + " " + responseCode);
			// ITEM_ALREADY_OWNED is treated like OK, so an owned item still goes through
			// verification and download.
			if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				String data = purchase.getOriginalJson();
				Log.i("iab", "onPurchasesUpdated data: " + data);
				String signature = purchase.getSignature();
				PurchaseResult result = verifyPurchase(responseCode, data, signature);
				success = result.success;
				if (success) {
					// After verification the purchase is acknowledged, stored as PURCHASED in the
					// datastore and moved to DOWNLOADING, so startNextDownload picks it up.
					acknowledgePurchase(purchase);
					Datastore.set_tag_state(result.tag, Datastore.TagState.PURCHASED);
					ensureDownloadSet(result.state);
					result.state.status = Status.DOWNLOADING;
					startNextDownload();
				}
			}
		}
		// The update doesn't say which tag failed, so every tag still in PURCHASING goes back to
		// UNPURCHASED.
		if (!success) {
			for (State state : tag_to_state.values()) {
				if (state.status == Status.PURCHASING) {
					state.status = Status.UNPURCHASED;
				}
			}
		}
		fireStatusUpdate();
	}
	
	private void acknowledgePurchase(Purchase purchase) {
		Log.i("iab", "acknowledgePurchase: Acnkowledged = " + purchase.isAcknowledged());
		// Acknowledgement is sent only when not yet done; the response is just logged.
		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Log.i("iab", "acknowledgePurchase: Acknowledgement: Code:" + billingResult.getResponseCode() + ", Message:" + billingResult.getDebugMessage());
				}
			});
		}
	}
	
	// succeeds if the data passes signature checking
	// and the purchaseState value matches
	protected PurchaseResult verifyPurchase(int responseCode,
		String data, String signedData) {
		
		PurchaseData val = null;
		
		try {
			// A parse failure is logged and leaves val null, which makes tag and state null and
			// the result unsuccessful.
			val = Model.objectmapper.readValue(data, PurchaseData.class);
		}
		catch (Exception e) {
			TristanLogger.error(e);
		}

		String tag = val == null ? null : tagForSku(val.productId);
		State state = tag == null ? null : tag_to_state.get(tag);

		// Success needs a known tag, a purchaseState equal to the response code passed in, and a
		// valid RSA signature over the raw JSON using the configured public key; with response
		// code OK, which is 0, a purchaseState of 0 passes the first check.
		if (state != null && val.purchaseState == responseCode) {
				String publickey_b64 = AutourActivityBase.getConfig().getIAPPublicKey();
				if (verifySignature(publickey_b64, data, signedData)) {
					return new PurchaseResult(true, tag, state);
				}
			}

		return new PurchaseResult(false, tag, state);
	}
	
	// the price is cached in the datastore under this key
	private static String keyForPrice(String sku) {
		// For example SKU pack_1 is stored under iap_price_pack_1, letting queryPrices show the
		// last known price before Play answers.
		return "iap_price_" + sku;
	}
	
	public void queryPrices() {
		Device active_device = Datastore.get_active_device();
		
		// Clearing first drops tags whose parcel no longer has a Play product id; such parcels are
		// skipped below.
		tag_to_state.clear();
		final List<String> skus = new ArrayList<String>();
		for (final Parcel val : Datastore.iterate(new TypeReference<Parcel>(){})) {
			if (TextUtils.isEmpty(val.google_play_product_id)) {
				continue;
			}
			final State state = new State();
			state.sku = val.google_play_product_id;
			state.tags = val.tags;
			state.price = Datastore.get_value(keyForPrice(state.sku));
			
			// A disabled tag is downloadable on a free device, unpurchased when a cached price
			// exists, and unavailable otherwise; any other stored tag state leaves status unset.
			switch(Datastore.get_tag_state(val.product_tag)) {
			case DISABLED:
				if (active_device != null && active_device.is_free_iap()) { // device is free
					state.status = Status.DOWNLOADABLE;
				}
				else {
					state.status = state.price == null ? Status.UNAVAILABLE : Status.UNPURCHASED;
				}
				break;
			case FULLY_DOWNLOADED:
				state.status = Status.PURCHASED;
				break;
			case PURCHASED:
				state.status = Status.DOWNLOADABLE;
				break;
			default:
				break;
			}
			this.tag_to_state.put(val.product_tag, state);
			skus.add(val.google_play_product_id);
		}
		this.fireStatusUpdate();
		
		// Both requests return null, so runNextBillingRequest runs the second right after the
		// first without waiting for the first one's async response.
		request(new IBillingRequest() {

			@Override
			public ICancellableTask run(BillingClient client) {
				//  First, check if they have already purchased any of these products.
				try {
					client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
							int responseCode = billingResult.getResponseCode();
							if (responseCode == BillingClient.BillingResponseCode.OK) {
								// Each verified owned purchase is acknowledged and, if not already
								// further along, made DOWNLOADABLE; purchases that fail
								// verification are ignored.
								for (Purchase purchase : purchasesList) {
									String data = purchase.getOriginalJson();
									Log.i("iab", "queryPurchases: " + data);

									String signature = purchase.getSignature();
									PurchaseResult result = verifyPurchase(responseCode, data, signature);
									if (result.success) {
										acknowledgePurchase(purchase);
										if (result.state.status == Status.UNAVAILABLE || result.state.status == Status.UNPURCHASED) {
											result.state.status = Status.DOWNLOADABLE;
										}
									}
								}
							}
						}
					});
				}
				catch (Exception e) {
					TristanLogger.error(e);
				}
				// This update fires when the query is issued, before the async response arrives;
				// the response itself fires no update.
				fireStatusUpdate();
				return null;
			}
		});
		
		request(new IBillingRequest() {

			@Override
			public ICancellableTask run(BillingClient client) {
				//  Now look up the prices of the products.
				try {
					SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
					skuParamsBuilder.setSkusList(skus)
							.setType(BillingClient.SkuType.INAPP);
					client.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								if (skuDetailsList != null && skuDetailsList.size() > 0) {
									for (SkuDetails skuDetail : skuDetailsList) {
										String data = skuDetail.getOriginalJson();
										Log.i("iab", "skuDetails: " + data);

										ProductData val = null;

										try {
											val = Model.objectmapper.readValue(data, ProductData.class);
										} catch (JsonProcessingException e) {
											TristanLogger.error(e);
										}
										String tag = tagForSku(val.productId);
										// The Play price replaces the cached one, is saved under
										// keyForPrice, and turns an UNAVAILABLE tag into
										// UNPURCHASED.
										if (tag != null) {
											State state = tag_to_state.get(tag);
											if (state != null) {
												state.price = val.price;
												if (state.status == Status.UNAVAILABLE) {
													state.status = Status.UNPURCHASED;
												}
												Datastore.put_value(keyForPrice(val.productId), val.price);
											}
										}
									}
								}
							}
						}
					});
				} catch (Exception e) {
					TristanLogger.error(e);
				}
				fireStatusUpdate();
				return null;
			}
		});
	}
	
	
	// #################### Delegate management ####################
	public synchronized void registerDelegate(Delegate delegate) {
		// Removing first keeps each delegate registered once and moves a re-registered one to the
		// end.
		delegates.remove(delegate);
		delegates.add(delegate);
	}
	
	public synchronized void unregisterDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}
	
	
	// #################### Download management ####################
	
	public void cancelDownloads() {
		// Cancels the running set; clearDownloadQueue then turns every DOWNLOADING tag back into
		// DOWNLOADABLE.
		if (tag_downloading != null) {
			State state = tag_to_state.get(tag_downloading);
			state.downloadset.cancelDownloads();
			state.downloadset = null;
		}
		clearDownloadQueue();
	}
	
	public void updateDownloadedStatusForTag(String tag) {
		State state = tag_to_state.get(tag);
		// Clearing the set forces a rebuild that reads the current on-disk state: COMPLETE maps to
		// PURCHASED and FULLY_DOWNLOADED, anything else to DOWNLOADABLE and PURCHASED. The tag
		// must already be in tag_to_state.
		state.downloadset = null;
		boolean is_complete = ensureDownloadSet(state).getDownloadState() == DownloadSet.Status.COMPLETE;
		
		state.status = is_complete ? Status.PURCHASED : Status.DOWNLOADABLE;
		Datastore.set_tag_state(tag, is_complete ? Datastore.TagState.FULLY_DOWNLOADED : Datastore.TagState.PURCHASED);
	}
	
	public void updateDownloadedStatusForTags() {
		for (String tag : tag_to_state.keySet()) {
			updateDownloadedStatusForTag(tag);
		}
	}
	
	public Status statusForTag(String tag) {
		State state = tag_to_state.get(tag);
		return state != null ? state.status : Status.UNAVAILABLE;
	}
	
	public String priceForTag(String tag) {
		State state = tag_to_state.get(tag);
		if (state != null) {
			// Label precedence: download for owned items, then free, then the Play price, else
			// unavailable.
			if (state.status == Status.DOWNLOADABLE) {
				return S.IAP_BUTTON_DOWNLOAD();
			}
			if (tagParser.boolValueForTag(state.tags, "free")) {
				return S.IAP_PRICE_FREE();
			}
			if (state.price != null) {
				return state.price;
			}
		}
		return S.IAP_BUTTON_UNAVAILABLE();
	}
	
	public int progressForTag(String tag) {
		State state = tag_to_state.get(tag);
		DownloadSet ds = state == null ? null : state.downloadset;
		// For example a ratio of 0.457 gives 45, since the cast truncates 45.7.
		return ds == null ? 0 : (int)(ds.getDownloadRatio() * 100.0);
	}
	
	// #################### Delegate broadcast ####################
	
	// queue up the request and start the connection if necessary
	protected synchronized void request(IBillingRequest request) {
		// Queuing before the readiness check means a request made while disconnected runs later
		// from onBillingSetupFinished.
		requests.add(request);
		if (!billingClient.isReady()) {
			billingClient.startConnection(this);
		}
		else {
			runNextBillingRequest();
		}
	}

	private void reportError(String tag, String msg) {
		reportError(tag, new Exception(msg));
	}
	
	protected void reportError(String tag, Exception e) {
		for (Delegate delegate : delegates) {
			delegate.onDownloadError(tag, e);
		}
	}
	
	protected void fireStatusUpdate() {
		for (Delegate delegate : delegates) {
			delegate.onIAPStatusUpdate();
		}
	}
	
	protected void startPurchase(final Activity activity, final String tag, final State state) {
		request(new IBillingRequest() {

			@Override
			public ICancellableTask run(BillingClient billingClient) {
				try {
					List<String> skuList = new ArrayList<>();
					skuList.add(state.sku);
					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

					Log.i("iab", "startPurchase: " + state.sku);
					billingClient.querySkuDetailsAsync(params.build(),
							new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(BillingResult billingResult,
																 List<SkuDetails> skuDetailsList) {
									// Process the result.
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										// Re-fetches the SKU details and launches the billing flow
										// only when exactly one result returns; the outcome then
										// arrives at onPurchasesUpdated.
										if (skuDetailsList != null && skuDetailsList.size() == 1) {
											BillingFlowParams flowParams = BillingFlowParams.newBuilder()
													.setSkuDetails(skuDetailsList.get(0))
													.build();
											billingClient.launchBillingFlow(activity, flowParams);
										}
									}
									else {
										// A non-OK response puts the tag back to UNPURCHASED and
										// reports it as unavailable.
										state.status = Status.UNPURCHASED;
										reportError(tag, S.IAP_UNAVAILABLE());
									}
								}
							});
				}
				catch (Exception e) {
					state.status = Status.UNPURCHASED;
					TristanLogger.error(e);
					reportError(tag, e);
				}
				fireStatusUpdate();
				return null;
				
			}
		});
	}
	
	// reports an error if there isn't enough free disk space for the download
	private boolean checkDownloadSpace(State state) {
		DownloadSet ds = ensureDownloadSet(state);
		// The check uses <=, so free space exactly equal to the download size also fails.
		if (Platform.getFreeDiskSpace() <= ds.getDownloadSize()) {
			String msg = LoaderMediator.formatDownloadSize(
				S.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(), ds.getDownloadSize());
			// State holds no tag of its own, so the tag is recovered from the SKU.
			reportError(this.tagForSku(state.sku), msg);
			return false;
		}
		return true;
	}
	
	protected String tagForSku(String sku) {
		if (sku != null) {
			// Linear scan over all tags; if two tags share a SKU, the first met in map order wins.
			for (Map.Entry<String, State> entry : tag_to_state.entrySet()) {
				if (sku.equals(entry.getValue().sku)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	protected DownloadSet ensureDownloadSet(State state) {
		DownloadSet ds = state.downloadset;
		if (ds == null) {
			// Listeners are attached once per new set, so callers clear downloadset to force a
			// fresh one.
			ds = datasource.getDownloadSetForIAPTag(tagForSku(state.sku));
			ds.addOnDownloadProgressListener(this);
			ds.addOnDownloadCompleteListener(this);
			state.downloadset = ds;
		}
		return ds;
	}
	
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
	}
	
	private boolean verifySignature(String publickey_b64, String data, String signature) {
		// Returns false without trying when data is null or the signature or key is empty; any
		// decoding or crypto exception is logged and also gives false.
		if (data != null && !TextUtils.isEmpty(signature) && !TextUtils.isEmpty(publickey_b64)) {
			try {
				byte[] basekey_data = Base64.decode(publickey_b64);
				PublicKey key_pub = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(basekey_data));
				
				// Verifies a SHA1withRSA signature over the JSON's bytes.
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initVerify(key_pub);
				signer.update(data.getBytes());
				
				byte[] sigbytes = Base64.decode(signature);
				return signer.verify(sigbytes);
			}
			catch (Exception e) {
				TristanLogger.error(e);
			}
		}
		return false;
	}
	
	// runs queued requests until one returns a task to wait for
	protected synchronized void runNextBillingRequest() {
		// Runs requests in order while the client is ready; one that returns a task stops the
		// loop, and onTaskComplete resumes it when that task ends.
		boolean stop = !billingClient.isReady();
		while (!stop) {
			if (requests.size() > 0) {
				IBillingRequest request = requests.remove(0);
				ICancellableTask task = request.run(billingClient);
				if (task != null) {
					task.addCompletionListener(this);
					task.start();
					break;
				}
			}
			else {
				stop = true;
			}
		}
	}
	
	protected void startNextDownload() {
		if (this.tag_downloading == null) {
			// Picks the first DOWNLOADING tag in HashMap iteration order, which need not match the
			// order tags were queued.
			for (Map.Entry<String, State> entry : tag_to_state.entrySet()) {
				String tag = entry.getKey();
				State state = entry.getValue();
				
				if (state.status == Status.DOWNLOADING) {
					// Too little space stops all queued downloads, not just this one.
					if (!checkDownloadSpace(state)) {
						clearDownloadQueue();
						return;
					}
					this.tag_downloading = tag;
					
					DownloadSet set = ensureDownloadSet(state);
					DownloadSet.Status ds = set.getDownloadState();
					// A set that is already finished is handled at once through
					// onDownloadComplete, passing true only for FAILURE.
					if (ds.isFinished()) {
						onDownloadComplete(ds == DownloadSet.Status.FAILURE);
					}
					else {
						set.queueDownloads();
					}
					break;
				}
			}
		}
	}
	
	protected void clearDownloadQueue() {
		for (State state : tag_to_state.values()) {
			if (state.status == Status.DOWNLOADING) {
				state.status = Status.DOWNLOADABLE;
			}
		}
		this.tag_downloading = null;
		fireStatusUpdate();
	}
	
	// #################### ICompletionListener ####################
	public void onTaskComplete(ICancellableTask who) {
		runNextBillingRequest();
	}
	
	// #################### BillingClientStateListener ####################

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Pending requests are run whatever the result code; runNextBillingRequest does nothing if
		// the client isn't ready.
		runNextBillingRequest();
	}

	@Override
	public void onBillingServiceDisconnected() {
		// Reconnects only while requests are still waiting.
		if (requests.size() > 0) {
			billingClient.startConnection(this);
		}
	}
	
	// #################### IOnDownloadCompleteListener / IOnDownloadProgressListener ####################
	public void onDownloadComplete(boolean has_failed) {
		if (tag_downloading != null) {
			State state = tag_to_state.get(tag_downloading);
			
			state.downloadset = null;
			// Even when the set reports success, a fresh set from the datasource is checked for
			// FAILURE before the tag counts as done.
			boolean failed = has_failed ? true :
				datasource.getDownloadSetForIAPTag(tag_downloading).getDownloadState() == DownloadSet.Status.FAILURE;
			
			if (failed) {
				// On failure the tag becomes DOWNLOADABLE and every other queued download is
				// dropped too; the early return skips startNextDownload.
				reportError(tag_downloading, S.IAP_DOWNLOAD_RETRY());
				state.status = Status.DOWNLOADABLE;
				clearDownloadQueue();
				return;
			}
			else {
				Datastore.set_tag_state(tag_downloading, Datastore.TagState.FULLY_DOWNLOADED);
				state.status = Status.PURCHASED;
				for (Delegate delegate : delegates) {
					delegate.onDownloadComplete(tag_downloading);
					delegate.onIAPStatusUpdate();
				}
				// Clearing tag_downloading lets startNextDownload move on to the next DOWNLOADING
				// tag.
				tag_downloading = null;
			}
		}
		startNextDownload();
	}

	public void onDownloadProgress(long total_bytes_downloaded, long total_bytes_expected) {
		for (Delegate delegate : delegates) {
			// Progress is taken from the current tag's set ratio; the byte counts passed in are
			// not used.
			delegate.onDownloadProgress(tag_downloading, progressForTag(tag_downloading));
		}
	}
	
}
