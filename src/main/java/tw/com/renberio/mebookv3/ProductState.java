/*
 * A plain holder that pairs a Play product id with its billing SkuDetails and a flag for whether
 * the member owns it; all fields are public and can be changed after construction.
 */
package tw.com.renberio.mebookv3;

import com.android.billingclient.api.SkuDetails;

/**
 * What the store knows of one Play product: its details and whether the member owns it.
 */
public class ProductState
{
	public String productId;
	public SkuDetails skuDetails;
	public boolean purchased;

	public ProductState(String productId, SkuDetails skuDetails, boolean purchased)
	{
		this.productId = productId;
		this.skuDetails = skuDetails;
		this.purchased = purchased;
	}
}
