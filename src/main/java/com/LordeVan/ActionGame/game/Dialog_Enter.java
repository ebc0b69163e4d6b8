package com.LordeVan.ActionGame.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.LordeVan.ActionGame.R;
import com.LordeVan.ActionGame.game.bean.App;
import com.LordeVan.ActionGame.game.util.DataStore;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

/**
 * 首页弹窗: shows the apps of the "new" list in turn, or of the "all" list when the new one is
 * empty; a tap on the image opens the app's url.
 */
public class Dialog_Enter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<App> apps = XTAD.apps_new;
		if (apps == null || apps.size() == 0) {
			apps = XTAD.apps_all;
		}
		// With both lists empty or null the activity closes before any layout is set.
		if (apps == null || apps.size() == 0) {
			finish();
			return;
		}
		// The stored position may come from a longer list, so it is wrapped into range; one past
		// it is stored so the next pop-up shows the next app. With 2 apps and 3 stored, index 1
		// shows and 2 is stored.
		int position = DataStore.getShowPosition(this) % apps.size();
		DataStore.storeShowPosition(this, position + 1);
		final App app = apps.get(position);
		setContentView(R.layout.dialog_enter);
		ImageView image = findViewById(R.id.image);
		// The loader's cache key carries "#W0#H0", which XTAD's imageCache strips to find the
		// prefetched file.
		XTAD_AB.imageLoader.get(app.getImg(), ImageLoader.getImageListener(image,
				R.drawable.placeholder, R.drawable.placeholder));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl())));
				finish();
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
