package com.norteto.cms.core.startup.gui;

public interface GuiLoginModel {

	interface LoginCallback {

		/**Executed only if the login is successful.*/
		void loginSuccess();
		
		/**Executed only if the login is refused, for any reason.*/
		void loginFailure();
	}

	void login(String username, String password, LoginCallback loginCallback);
}
