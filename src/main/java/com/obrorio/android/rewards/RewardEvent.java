/*
 * Flow event named "rewards" that reports the end of its flows through completionCallback.
 * createCurrentFlow builds a flow only when both the event config and the current flow are set. It
 * installs a RewardEventRunnable as that flow's finish callback, and the runnable runs
 * completionCallback.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.flow.Flow;

public class RewardEvent extends FlowEvent {
	private static String EVENT_NAME = "rewards";
    
	/**
	 * RewardsManager sets this to a runnable that disables rewards until acked. It may be null,
	 * and RewardEventRunnable then does nothing.
	 */
	Runnable completionCallback;
	
	protected RewardEvent(EventCallback callback) {
		super(EVENT_NAME, callback);
	}
	
	final void setCompletionCallback(Runnable callback) {
		completionCallback = callback;
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	protected final Flow createCurrentFlow() {
		Dispatcher.getInstance().checkThread();

		log.debug("createCurrentFlow");
		
		if (eventConfig == null) {
			log.debug("no config");
			return null;
		}
		
		if (currentFlow == null) {
			log.debug("no current flow");
			return null;
		}
		
	    Flow flow = eventConfig.getFlowFactory().createFlow(currentFlow, null, this);
	    flow.setFinishCallback(new RewardEventRunnable(this));
		return flow;
	}
}
