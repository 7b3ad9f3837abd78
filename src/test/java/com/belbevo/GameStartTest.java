/*
 * Checks the game activity's two loading overlays: left alone they hide one after the other as the
 * test idles through BelbeVo's two tick limits, while DYCommon.hideLoading hides both after a
 * single idle(0).
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belbevo.common.BelbeVo;
import com.belbevo.common.DYCommon;
import com.belbevo.hyrj.dayu.R;

import org.junit.Test;

public class GameStartTest extends DYTestBase {
	@Test
	public void loadingOverlayHidesAfterItsTwoDelays() {
		View loading1 = mGame.findViewById(R.id.rl_loading1);
		View loading2 = mGame.findViewById(R.id.rl_loading2);
		assertEquals(View.VISIBLE, loading1.getVisibility());
		// After the first delay only rl_loading1 is hidden and rl_loading2 is still shown, so the
		// second delay runs on from here.
		idle(BelbeVo.MAX_LOADING_TICK1);
		assertEquals(View.INVISIBLE, loading1.getVisibility());
		assertEquals(View.VISIBLE, loading2.getVisibility());
		idle(BelbeVo.MAX_LOADING_TICK2);
		assertEquals(View.INVISIBLE, loading2.getVisibility());
	}

	@Test
	public void hideLoadingHidesTheOverlayAtOnce() {
		DYCommon.hideLoading("", "-1");
		// The visibilities are read only after idle(0), so the test still passes when
		// hideLoading's hiding is posted to run later.
		idle(0);
		assertEquals(View.INVISIBLE, mGame.findViewById(R.id.rl_loading1).getVisibility());
		assertEquals(View.INVISIBLE, mGame.findViewById(R.id.rl_loading2).getVisibility());
	}
}
