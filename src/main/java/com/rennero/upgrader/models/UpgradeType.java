package com.rennero.upgrader.models;

import com.rennero.upgrader.services.SamService;

/**
 * How an upgrade was started; each type decides how the version information is asked of SAM.
 */
public enum UpgradeType {
	/**
	 * Started by a person through the servlet's POST.
	 */
	MANUAL {
		@Override
		public SAMVersionInfo getSAMVersionInfo(SamService samService, Product product, BaseProduct baseProduct, String baseProductVersion) {
			return samService.getVersionFromSAM(product);
		}
	};

	public abstract SAMVersionInfo getSAMVersionInfo(SamService samService, Product product, BaseProduct baseProduct, String baseProductVersion);
}
