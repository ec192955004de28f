/*
 * Single-consumer queue that delivers EventSender jobs on one dedicated thread, which init starts.
 * Producers call pushEvent, which appends under a shared lock and wakes the thread. run swaps out
 * the whole pending list, sends each event outside the lock, and then clears stale registrations
 * in the engine. shutdown sets the stop flag and wakes the thread, and waitForQueue lets a caller
 * block until the thread sits idle.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class XfsEventsQueue implements Runnable {
	private AtomicBoolean stopped = new AtomicBoolean(false);
	private final Object lock = new Object();
	private LinkedList<EventSender> events = new LinkedList<EventSender>();
	/**
	 * Set just before the thread waits on an empty queue and reset by each push; waitForQueue
	 * polls it.
	 */
	private boolean isWaiting = false;
	
	private static ITrace trace = Pcd.getInstance().getTrace();
	private static ILocation queueLocation = XfsConfiguration.getInstance().getXfsNotifLocation();

	public XfsEventsQueue() { ; }

	public void init()   {
		trace.info(queueLocation, "[XfsEventsQueue.init] Xfs Events queue is initializing");
		start();
		trace.info(queueLocation, "[XfsEventsQueue.init] Xfs Events queue initialized successfully");
	}

	private void start()   {
		Pcd.getInstance().getThreadSystem().executeInDedicatedThread(this,
				"Xfs filtered notifications events queue",
				"dedicated:com.sap.pcd.gl.xfs.XfsFilteredNotificationEventsQueueThread");
	}

	public void shutdown() {
		stopped.set(true);

		//notify the thread to stop
		synchronized(lock)   {
			lock.notify();
		}
	}

	public void run()   {
		while (! stopped.get())   {
			//trace entry
			final ILocation loc = queueLocation;
			if (trace.levelIsActive(4, loc))   {
				trace.message(4, loc, "[XfsEventsQueue] Notification thread is going to process its queue (if not empty)");
			}
			try   {
				List<EventSender> queue = null;

				//get the list of events that will be processed in this round
				synchronized (lock)   {
					if (!events.isEmpty())   {
						// Swapping in a new list lets producers keep pushing while this batch is
						// sent without holding the lock.
						queue = events;
					    events = new LinkedList<EventSender>();
					} else if (!stopped.get())   {
						try   {
							if (trace.levelIsActive(4, loc))   {
								trace.message(4, loc, "[XfsEventsQueue] The events queue is empty. The thread will wait till notified.)");
							}
							isWaiting = true;
							lock.wait();
						} catch (InterruptedException e)   {
							//do nothing
						}
					}
				}

				// A batch taken just before shutdown is not sent.
				if (! stopped.get())   {

					// Iterate the EventSender objects and call their sendEvent method
					if (queue != null)   {
						for (EventSender eventData : queue)   {
							if (trace.levelIsActive(4, loc))   {
								trace.message(4, loc, "[XfsEventsQueue] is going to send event to external observer!");
							}

							try   {
								eventData.sendEvent();
							}
							catch (RuntimeException e)   {
								trace.severe(loc, "[XfsEventsQueue] Exception occured!", e);
							}
						}
					}
					
					// Runs after every round, including a wakeup with nothing queued.
					XfsFilteredNotificationEngine.getInstance().clearStaleRegistrations();
				}
			}
			catch (Throwable e)   {
				trace.severe(loc, "[XfsEventsQueue] Exception occured!", e); 
			}
		}
	}

	public void pushEvent(EventSender eventData)   {
		synchronized(lock)   {
			
			events.addLast(eventData);
			lock.notify(); //in case someone is waiting on the queue it can start the job
			isWaiting = false;

		}
	}
	
	public void waitForQueue()   {
		int ii = 0;
		// Polls up to 1000 times at 100 ms intervals, about 100 seconds in all, and returns early
		// on interruption.
		while (ii < 1000)   {
			synchronized(lock)    {
				if (isWaiting)   return;
			}
			
			try   {
				Thread.sleep(100);
				ii++;
			}
			catch (InterruptedException e)   {
				return;
			}
		}
				
	}
	
}
