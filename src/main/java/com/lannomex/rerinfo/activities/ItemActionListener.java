/*
 * Callback through which list screens report an item click or check, with its URI, id and extras.
 */
package com.lannomex.rerinfo.activities;

import android.net.Uri;
import android.os.Bundle;

public interface ItemActionListener {
	enum ItemAction {ITEM_CLICK, ITEM_CHECK}

	void onItemAction(Uri uri, ItemAction action, long itemId, Bundle extras);
}
