/*
 * Delivers one filtered event to one observer that is held only weakly, so a pending delivery does
 * not keep the observer alive. The sender is built with the reference and the event, and sendEvent
 * later performs the delivery; an observer collected in between just loses the event.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.filtered.FilteredObservableEvent;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.lang.ref.WeakReference;

public class EventSender   {

	private static ITrace trace = Pcd.getInstance().getTrace();
	private static ILocation loc = XfsConfiguration.getInstance().getNotifEngineLocation();

	WeakReference<IObserver> observer;
	FilteredObservableEvent event;

	public EventSender(WeakReference<IObserver> observer, FilteredObservableEvent event)   {
		this.observer = observer;
		this.event = event;
	}

	public void sendEvent()   {
		IObserver externalObserver = null;

		try   {
			// get() returns null once the observer has been garbage collected, and the else branch
			// then drops the event with only a trace message.
			externalObserver = observer.get();

			if (externalObserver != null)   {
				if (trace.levelIsActive(4, loc))   {
					trace.message(4, loc, "[EventSender.sendEvent] is going to send event: ",
							event, " Observer class: ", externalObserver.getClass());
				}

				externalObserver.observe(event);
			}
			else   {
				if (trace.levelIsActive(4, loc))   {
					trace.message(4, loc, "[EventSender.sendEvent] external observer is null. The event will not be send.",
							event);
				}
			}
		}
		catch (Throwable e)   {

			// Every failure, including errors thrown by the observer, is swallowed here and traced
			// only at level 4, so sendEvent never throws to its caller.
			if (trace.levelIsActive(4, loc))   {
				StringBuilder message = new StringBuilder("[EventSender.sendEvent] Observer ");

				if (externalObserver != null)   {
					message.append(externalObserver.getClass());
				}
				else   {
					message.append("(Weak reference to observer is null)");
				}

				message.append(" terminated with exception.");

				trace.message(4, loc, message.toString(), e);
			}
		}
	}
}
