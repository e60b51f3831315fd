/*
 * Tests the billing service's check of a purchase's developer payload, and what an inventory query
 * does to ad removal. setUp resets the app and records an activated account with an email and
 * activation code. ownPurchase sets the service up and replaces its helper with one whose query
 * answers OK with a single premium purchase carrying the given payload. removeAds opens the
 * billing screen, which runs that query, and reads the centre text it shows. In the cases checked,
 * a payload passes only when it is SimpleCrypto.encrypt of this account's email and activation
 * code.
 */
package com.solvadex.zmartremote.pro.service;

import android.app.Application;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.activity.ZRInAppBillingActivity;
import com.solvadex.zmartremote.pro.activity.ZRRoomGridActivity;
import com.solvadex.zmartremote.pro.billing.IabHelper;
import com.solvadex.zmartremote.pro.billing.IabResult;
import com.solvadex.zmartremote.pro.billing.Inventory;
import com.solvadex.zmartremote.pro.billing.Purchase;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.SimpleCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The purchase payload check and what an owned, verified purchase does to the ads. */
@RunWith(RobolectricTestRunner.class)
public class ZRInAppBillingServiceTest {
	private Application app;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		ZRUserAccountManager.setActivationStatus(app, 2);
		ZRUserAccountManager.setUserEmail(app, "user@mail.example");
		// These email and code values are what each payload is checked against in both tests.
		ZRUserAccountManager.setActivationCode(app, "A1B2-C3D4");
	}

	/** The billing service as set up at start, its stand-in's inventory given this purchase by the test. */
	private void ownPurchase(final String payload) {
		// mHelper is replaced after setup, so the query the billing screen runs reaches the helper
		// defined here.
		ZRInAppBillingService.setup(app);
		ZRInAppBillingService.mHelper = new IabHelper(app, "") {
			@Override
			public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
				Inventory inventory = new Inventory();
				// The inventory holds exactly one purchase, for SKU_PREMIUM, with the payload
				// under test.
				inventory.addPurchase(new Purchase(ZRInAppBillingService.SKU_PREMIUM, payload));
				// The listener is called on the spot, so the result is known before the activity's
				// setup returns.
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "ok"), inventory);
			}
		};
	}

	private String removeAds() {
		// Building the activity through setup runs the inventory query, and text_center then shows
		// the outcome.
		ZRInAppBillingActivity billing = Robolectric.buildActivity(ZRInAppBillingActivity.class).setup().get();
		return ((TextView) billing.findViewById(R.id.text_center)).getText().toString();
	}

	@Test
	public void purchaseSealedForThisAccountRemovesTheAdView() throws Exception {
		// Before any purchase, the room grid shows an ad view.
		assertNotNull(Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get().findViewById(R.id.ad));
		// The payload is sealed with the same email and code that setUp stored.
		ownPurchase(SimpleCrypto.encrypt("user@mail.example", "A1B2-C3D4"));

		assertEquals(app.getString(R.string.ZRInfoActivity_AdRemoved), removeAds());
		assertTrue(ZRUserAccountManager.adRemoved(app));
		// After a verified purchase, a newly built room grid has no ad view.
		assertNull(Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get().findViewById(R.id.ad));
	}

	@Test
	public void purchaseNotSealedForThisAccountIsRejected() throws Exception {
		// Ad removal is switched on first, so the assert below shows the failed query turning it
		// off.
		ZRUserAccountManager.setAdRemoved(app, true);
		ownPurchase(SimpleCrypto.encrypt("other@mail.example", "A1B2-C3D4"));

		assertEquals(app.getString(R.string.ZRInAppBillingActivity_UpgradeFailed), removeAds());
		assertFalse("a query without a verified purchase clears ad removal", ZRUserAccountManager.adRemoved(app));
		assertNotNull(Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get().findViewById(R.id.ad));

		String sku = ZRInAppBillingService.SKU_PREMIUM;
		// The right email with another activation code fails, as do the bare code and the bare
		// email below. Only the sealed pair of this account's values passes.
		assertFalse(ZRInAppBillingService.verifyDeveloperPayload(app, new Purchase(sku, SimpleCrypto.encrypt("user@mail.example", "X9Y8-Z7W6"))));
		assertFalse(ZRInAppBillingService.verifyDeveloperPayload(app, new Purchase(sku, "A1B2-C3D4")));
		assertFalse(ZRInAppBillingService.verifyDeveloperPayload(app, new Purchase(sku, "user@mail.example")));
		assertTrue(ZRInAppBillingService.verifyDeveloperPayload(app, new Purchase(sku, SimpleCrypto.encrypt("user@mail.example", "A1B2-C3D4"))));
	}
}
