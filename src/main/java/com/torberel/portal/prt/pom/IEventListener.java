package com.torberel.portal.prt.pom;

/**
 * Any object that wants to receive events registers an implementation of this with a target.
 */
public interface IEventListener {
  /************************************************************************
   IEventListener
  ************************************************************************
   Basic interface for all listeners managed within the Portal Object
   Model.
  ************************************************************************
   This interface is modelled against the W3C Document Object Model
   Level 2 Core Event specification. It thus retains many original method
   names for compatibility and ease of documentation.
  ************************************************************************/

  /**
   * This method is called whenever an event occurs. This is called by an
   * EventTarget to which the EventListener is registered after the Event
   * has entered that EventTarget. 
   */
  void handleEvent(IEvent aEvent);
}
