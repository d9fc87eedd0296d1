/*
 * Runs a four-state machine for the USB link: no connection, waiting for a command, switching to
 * Ethernet, and Ethernet enabled. Each public event method asks the current state object for a
 * successor. A null successor means the event is ignored or handled in place. A non-null successor
 * goes through handleState, which runs the old state's exitState and then the new state's
 * enterState. All side effects go through the Operator supplied to the constructor, so the states
 * only decide transitions and call order.
 */
package com.draratro.infras.usb_device_switcher;

import android.util.Log;

public class StateManager {

    private static final String TAG = "USBDeviceSwitcher";

    private Operator mOperator;

    /**
     * Always holds one of the four state instances built in the constructor; it starts as
     * mStateNoConnection.
     */
    private StateBase mCurrentState;

    /**
     * Every event defaults to returning null, so a state reacts only to the events it overrides
     * and ignores the rest.
     */
    private abstract class StateBase {
        abstract public void enterState();

        abstract public void exitState();

        public StateBase evChangeDeviceClass() {
            return null;
        }

        public StateBase evLostNegotiation() {
            return null;
        }

        public StateBase evNegotiated() {
            return null;
        }

        public StateBase evUSBConnected() {
            return null;
        }

        public StateBase evUSBDisconnected() {
            return null;
        }

        public StateBase evUSBDisconnectionTimeout() {
            return null;
        }

    }

    private class StateNoConnection extends StateBase {
        private StateNoConnection() {
        }

        @Override
        public void enterState() {
            return;
        }

        @Override
        public void exitState() {
            return;
        }

        @Override
        public StateBase evUSBConnected() {
            return mStateWaitingForCommand;
        }
    }

    /**
     * Entered on USB connect; entering and leaving it start and stop command reception through the
     * Operator.
     */
    private class StateWaitingForCommand extends StateBase {
        private StateWaitingForCommand() {
        }

        @Override
        public void enterState() {
            mOperator.startWaitingForCommand();
        }

        @Override
        public void exitState() {
            mOperator.stopWaitingForCommand();
        }

        /**
         * Stays in this state and asks the Operator to start waiting again after renegotiation,
         * with no exit or enter cycle.
         */
        @Override
        public StateBase evNegotiated() {
            mOperator.startWaitingForCommand();
            return null;
        }

        @Override
        public StateBase evUSBDisconnected() {
            return mStateNoConnection;
        }

        @Override
        public StateBase evLostNegotiation() {
            mOperator.stopWaitingForCommand();
            return null;
        }

        @Override
        public StateBase evChangeDeviceClass() {
            return mStateToEthernetEnabled;
        }
    }

    /**
     * Entering enables Ethernet and arms the delayed connection check. Either that timeout or a
     * fresh USB connect moves on to EthernetEnabled; a disconnect here returns null and is
     * ignored.
     */
    private class StateToEthernetEnabled extends StateBase {
        private StateToEthernetEnabled() {
        }

        public void enterState() {
            mOperator.enableEthernet();
            mOperator.startUSBDisconnectionTimeoutChecker();
        }

        @Override
        public void exitState() {
            return;
        }

        @Override
        public StateBase evUSBDisconnectionTimeout() {
            return mStateEthernetEnabled;
        }

        @Override
        public StateBase evUSBConnected() {
            return mStateEthernetEnabled;
        }
    }

    private class StateEthernetEnabled extends StateBase {
        private StateEthernetEnabled() {
        }

        /**
         * Brings the interface up before broadcasting connected, and exitState undoes this in
         * reverse order: notify, then disable.
         */
        public void enterState() {
            mOperator.upInterface();
            mOperator.notifyConnected();
        }

        @Override
        public void exitState() {
            mOperator.notifyDisconnected();
            mOperator.disableEthernet();
        }

        /**
         * Renegotiation re-runs upInterface in place; only a USB disconnect leaves this state.
         */
        @Override
        public StateBase evNegotiated() {
            mOperator.upInterface();
            return null;
        }

        @Override
        public StateBase evUSBDisconnected() {
            return mStateNoConnection;
        }
    }

    private StateNoConnection mStateNoConnection;

    private StateToEthernetEnabled mStateToEthernetEnabled;

    private StateWaitingForCommand mStateWaitingForCommand;

    private StateEthernetEnabled mStateEthernetEnabled;


    /**
     * Side effects the states trigger; the implementation decides how each one is carried out.
     */
    public interface Operator {

        public void disableEthernet();

        public void enableEthernet();

        public void notifyConnected();

        public void notifyDisconnected();

        public void startUSBDisconnectionTimeoutChecker();

        public void startWaitingForCommand();

        public void stopWaitingForCommand();

        public void upInterface();
    }

    /**
     * All four state objects are created once and reused, so transitions compare and swap
     * references rather than allocating.
     */
    public StateManager(Operator op) {
        mStateNoConnection = new StateNoConnection();
        mStateToEthernetEnabled = new StateToEthernetEnabled();
        mStateWaitingForCommand = new StateWaitingForCommand();
        mStateEthernetEnabled = new StateEthernetEnabled();

        mCurrentState = mStateNoConnection;
        mOperator = op;
    }

    /**
     * Exit must run before the reference changes so that the old state's teardown (for example
     * stopWaitingForCommand) happens before the new state's setup.
     */
    private void handleState(StateBase nextState) {
        if (nextState != null) {
            Log.d(TAG, mCurrentState.getClass().getSimpleName()
                    + "->" + nextState.getClass().getSimpleName());
            mCurrentState.exitState();
            mCurrentState = nextState;
            mCurrentState.enterState();
        }
    }

    public void evChangeDeviceClass() {
        handleState(mCurrentState.evChangeDeviceClass());
    }

    public void evLostNegotiation() {
        handleState(mCurrentState.evLostNegotiation());
    }

    public void evNegotiated() {
        handleState(mCurrentState.evNegotiated());
    }

    public void evUSBConnected() {
        handleState(mCurrentState.evUSBConnected());
    }

    public void evUSBDisconnected() {
        handleState(mCurrentState.evUSBDisconnected());
    }

    public void evUSBDisconnectionTimeout() {
        handleState(mCurrentState.evUSBDisconnectionTimeout());
    }

    /**
     * Skips exitState of the current state and does not log a transition; it is meant for setting
     * the initial state from outside, for example at startup.
     */
    public void forceStateChangeToEthernetEnabled() {
        Log.d(TAG, "Force change to EthernetEnabled");
        mCurrentState = mStateEthernetEnabled;
        mCurrentState.enterState();
    }

    public void forceStateChangeToWaitingForCommand() {
        Log.d(TAG, "Force change to WaitingForCommand");
        mCurrentState = mStateWaitingForCommand;
        mCurrentState.enterState();
    }
}
