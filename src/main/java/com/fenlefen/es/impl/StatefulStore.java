/*
 * Keeps a lifecycle state for an entity factory as an int constant, starting at BOOTSTRAPPING, and
 * setState throws IllegalStateException for changes it does not allow.
 */
package com.fenlefen.es.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulStore extends EntityFactory {

  static final Logger logger = LoggerFactory.getLogger(StatefulStore.class);
  public static final int UNKNOWN = 0;
  public static final int DISCONNECTED = 1;
  public static final int CONNECTED = 2;
  public static final int TRANSACTION = 3;
  public static final int RESETTING = 4;
  public static final int INITIALIZING = 5;
  public static final int BOOTSTRAPPING = 6; // the default state

  private int state = BOOTSTRAPPING;

  private String describe(int oldState, int newState) {
    return "Cannot go from " + nameForState(oldState) + " to " + nameForState(newState);
  }

  private String nameForState(int state) {
    switch (state) {
      case UNKNOWN: return "UNKNOWN";
      case DISCONNECTED: return "Disconnected";
      case CONNECTED: return "Connected";
      case TRANSACTION: return "Transaction";
      case RESETTING: return "Resetting";
      case INITIALIZING: return "Initializing";
      case BOOTSTRAPPING: return "Bootstrapping";
      default: return "*** Illegal state ***";
    }
  }

  /**
   * Rejects any move to BOOTSTRAPPING, a move to RESETTING unless it comes from CONNECTED or
   * INITIALIZING, any move out of DISCONNECTED, TRANSACTION or RESETTING except to CONNECTED, and
   * any move out of INITIALIZING except to CONNECTED or RESETTING. So TRANSACTION to DISCONNECTED
   * throws, while from CONNECTED every target except BOOTSTRAPPING passes, including numbers
   * outside the constants.
   */
  public final void setState(int newState) {
    logger.debug("State: " + nameForState(state) + " -> " + nameForState(newState));
    if (newState == BOOTSTRAPPING || // no way back to bootstrapping
        ((newState == RESETTING) && (state != CONNECTED) && (state != INITIALIZING)) ||
        ((newState != RESETTING) && (newState != CONNECTED) && ((state == RESETTING) || (state == DISCONNECTED) || (state == TRANSACTION) || (state == INITIALIZING)))) { // transitions not allowed from X to Y
      throw new IllegalStateException(describe(state, newState));
    }

    state = newState;
  }

  public final int getState() {
    return state;
  }
}
