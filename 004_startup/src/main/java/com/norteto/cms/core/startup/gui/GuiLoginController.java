package com.norteto.cms.core.startup.gui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;

public class GuiLoginController {

	private final GuiLoginModel model;
	
	/*
	* Only an independent thread and the EDT should interact with the view.
	*/
	private final GuiLoginView view;

	private final Executor executor;

	/*
	* Access from multiple threads, safely handled by latch and result.
	*/
	private final CountDownLatch latch;
	private final AtomicBoolean result;

	public GuiLoginController(GuiLoginModel model, GuiLoginView view,
			Executor executor)
	{
		this.model = model;
		this.view = view;
		this.executor = executor;

		// keep init threadsafe
		this.latch = new CountDownLatch(1);
		this.result = new AtomicBoolean(false);
	}

	/*
	* This is the procedure that starts the login process.
	*/
	public void start() {
		view.showView(new ViewListener());
	}

	/**
	* WARNING: This method blocks until there is a login result.
	* Do not call this method from the event-dispatch thread.
	*/
	public boolean getResult() {
		try {
			latch.await();
		}
		catch (InterruptedException x) {
			Exceptions.printStackTrace(x);
		}
		return result.get();
	}

	private void returnResult(final boolean result) {
		executor.execute(new Runnable()	{
			@Override
			public void run() {
				view.destroyView();
				GuiLoginController.this.result.set(result);
				latch.countDown();
			}
		});
	}

	private class ViewListener implements GuiLoginView.GuiLoginViewListener {

		// dispatch via model
		@Override
		public void okClicked(String username, String password) {
			view.setBusy(true);
			model.login(username, password, new ModelListener());
		}

		@Override
		public void cancelClicked() {
			returnResult(false);
		}
	}

	private class ModelListener implements GuiLoginModel.LoginCallback {

		@Override
		public void loginFailure() {
			view.setBusy(false);
			view.showWarning();
		}

		@Override
		public void loginSuccess() {
			returnResult(true);
		}
	}

}
