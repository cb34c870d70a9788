/*
 * Runs Airpush setup when the Chartboost callback registered by initChartboost fires.
 */
package com.torvetec.lib.ads;

import com.chartboost.sdk.q;

final class ChartboostListener extends q{
	
		@Override
		public final void a() {
		    AdManager.initAirpush();
		}
}
