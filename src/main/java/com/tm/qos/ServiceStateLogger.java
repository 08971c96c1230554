/*
 * Builds text records of service losses and recoveries, each with the last valid cell, operator,
 * call flag, network type and a Wi-Fi report, and sends them through CoreMediator under the tag
 * Ser. onCellChanged keeps the cell data current, and onServiceStateChanged compares each new
 * state with lastState. Losing service appends a finished record to buffer at once, while the
 * out-of-service to emergency-only step and a recovery after more than two minutes queue a record
 * whose cell part handleMessage adds 10 s later. The recovery record sends and clears the whole
 * buffer; a recovery within two minutes drops queued and buffered records instead.
 */
package com.tm.qos;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.lanberio.util.CellData;
import com.lanberio.util.DateUtil;
import com.tm.wifi.WifiMonitor;

/**
 * Listens for changes on the service status.
 */
public class ServiceStateLogger implements Handler.Callback, TMMessage {

    /**
     * Both message types complete a queued record the same way; only MSG_PENDING_RECORD is removed
     * on a quick recovery, and the submit flag travels in arg1, not in the type.
     */
    private static final int        MSG_SERVICE_STATE_CHANGE = 1;
    private static final int        MSG_PENDING_RECORD       = 2;

    private final WifiMonitor       wifiMonitor;

    /**
     * Created without a Looper argument, so handleMessage runs on the looper of the constructing
     * thread, which must have one.
     */
    private final Handler           handler;

    /**
     * Records collected since the last send; cleared after a send or a quick recovery.
     */
    private final StringBuilder     buffer;

    private final TelephonyManager  telephony;

    /**
     * Previous service state; starts at 0, which is ServiceState.STATE_IN_SERVICE, and is -1 after
     * a callback without a ready SIM.
     */
    private int                     lastState;

    private final CellData          cellInfo;

    /**
     * elapsedRealtime when service was lost, or when timing restarted after the SIM became ready;
     * compared against two minutes on recovery.
     */
    private long                    lastChangeTime;

    private String                  operator;

    private boolean                 callActive;

    /**
     * Wall-clock time of the last valid cell update, written into each record.
     */
    private long                    timestamp;

    /**
     * Constructor.
     *
     * @param wifiMonitor
     *            Message data source for messages
     */
    public ServiceStateLogger( final WifiMonitor wifiMonitor ) {
        this.wifiMonitor = wifiMonitor;
        telephony = CoreMediator.getTelephonyManager();
        handler = new Handler( this );
        buffer = new StringBuilder( 1000 );
        cellInfo = new CellData();
    }

    /**
     * Appends a complete record right away: prefix{dt{now}c{operator|0/1|cell time|cell|network
     * type}wifi report}. The cell part shows the last valid cell seen before the change.
     */
    private void appendState( final StringBuilder buffer, final String prefix ) {
        buffer.append( prefix ).append( "{" );
        // rec. date & time in UTC
        buffer.append( "dt{" ).append( DateUtil.formatTimestamp( System.currentTimeMillis() ) ).append( "}" );

        // log the current cell info
        buffer.append( "c{" );
        buffer.append( operator ).append( "|" );
        if ( callActive ) {
            buffer.append( "1|" );
        } else {
            buffer.append( "0|" );
        }
        buffer.append( DateUtil.formatTimestamp( timestamp ) ).append( "|" );
        buffer.append( cellInfo.toString() ).append( "|" );
        buffer.append( String.valueOf( telephony.getNetworkType() ) );
        buffer.append( "}" );

        // log all other information
        final StringBuilder wifiBuffer = wifiMonitor.buildDefaultReport();
        if ( wifiBuffer != null ) {
            buffer.append( wifiBuffer );
        }

        buffer.append( "}" );
    }

    /**
     * Starts a record with its name, the current time and the Wi-Fi report, and posts it so
     * handleMessage can add the cell part and closing braces; with submit true the record is sent
     * together with everything buffered.
     */
    private void scheduleReport( final String reportName, final boolean submit ) {
        final StringBuilder message = new StringBuilder();
        message.append( reportName ).append( "{" );
        // rec. date & time in UTC
        message.append( "dt{" ).append( DateUtil.formatTimestamp( System.currentTimeMillis() ) ).append( "}" );

        final StringBuilder wifiBuffer = wifiMonitor.buildDefaultReport();
        if ( wifiBuffer != null ) {
            message.append( wifiBuffer );
        }

        // the cell info is appended when the delayed message is handled
        // arg1 carries the submit flag and obj carries the unfinished record for handleMessage.
        final Message msg = Message.obtain( handler, submit ? MSG_SERVICE_STATE_CHANGE : MSG_PENDING_RECORD, submit ? 1 : 0, 0, message );
        // The cell part is read when the message runs, 10,000 ms from now, so it shows the cell
        // data known at that time.
        handler.sendMessageDelayed( msg, 10000 );
    }

    /**
     * Gets called by the device framework when the service status is changed.
     *
     * @param serviceState
     *            The new service status
     */
    public void onServiceStateChanged( final ServiceState serviceState ) {
        try {
            // Without a ready SIM only the state is reset; the next callback with a ready SIM
            // restarts lastChangeTime below.
            if ( telephony.getSimState() != TelephonyManager.SIM_STATE_READY ) {
                lastState = -1;
                return;
            }
            if ( lastState == -1 ) {
                lastChangeTime = SystemClock.elapsedRealtime();
            }
            // in service -> out of service
            if ( (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) && (lastState == ServiceState.STATE_IN_SERVICE) ) {
                // In service to out of service: marks the loss time and appends an FSL record
                // immediately.
                lastChangeTime = SystemClock.elapsedRealtime();
                appendState( buffer, "FSL" );
            } // out of service -> emergency only
            else if ( (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY)
                    && (lastState == ServiceState.STATE_OUT_OF_SERVICE) ) {
                scheduleReport( "LNS", false );
            } // emergency only -> out of service
            else if ( (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
                    && (lastState == ServiceState.STATE_EMERGENCY_ONLY) ) {
                // Emergency only to out of service appends FSL but keeps the earlier loss time.
                appendState( buffer, "FSL" );
            } // in service -> emergency only
            else if ( (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY)
                    && (lastState == ServiceState.STATE_IN_SERVICE) ) {
                appendState( buffer, "LNS" );
                lastChangeTime = SystemClock.elapsedRealtime();
            } // back in service
            else if ( (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
                    && ((lastState == ServiceState.STATE_OUT_OF_SERVICE) || (lastState == ServiceState.STATE_EMERGENCY_ONLY)) ) {
                // Example: service lost at 0 s and back at 150 s exceeds 120,000 ms and queues a
                // sending FS record; back at 90 s instead removes queued LNS messages and
                // everything in buffer.
                if ( SystemClock.elapsedRealtime() - lastChangeTime > 2 * 60 * 1000 ) {
                    scheduleReport( "FS", true );
                } else {
                    handler.removeMessages( MSG_PENDING_RECORD );
                    buffer.delete( 0, buffer.length() );
                }
            }
            // Updated on every callback with a ready SIM, including ones that match no transition
            // above.
            lastState = serviceState.getState();

        } catch ( final Exception ex ) {
            CoreMediator.countException( ex );
        }
    }

    /**
     * Gets called by the device framework on every cell update.
     *
     * @param cellLocation
     *            The new cell location provided by the network provider
     */
    public void onCellChanged( final CellLocation cellLocation, final String operator, final boolean callActive ) {
        // A GSM cell counts only with a positive cell id or area code, a CDMA cell only with a
        // positive base station, network or system id; other updates leave the stored cell,
        // operator and call flag untouched.
        try {
            /**
             * only store valid cells
             */
            if ( cellLocation != null && cellLocation instanceof GsmCellLocation ) {
                final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;

                if ( (gsmCellLocation.getCid() > 0) || (gsmCellLocation.getLac() > 0) ) {

                    cellInfo.setLocation( gsmCellLocation );

                    this.operator = operator;
                    this.callActive = callActive;

                    timestamp = System.currentTimeMillis();
                }

            } else if ( cellLocation != null && cellLocation instanceof CdmaCellLocation ) {
                final CdmaCellLocation gsmCellLocation = (CdmaCellLocation) cellLocation;

                if ( (gsmCellLocation.getBaseStationId() > 0) || (gsmCellLocation.getNetworkId() > 0)
                        || (gsmCellLocation.getSystemId() > 0) ) {

                    cellInfo.setLocation( gsmCellLocation );

                    this.operator = operator;
                    this.callActive = callActive;

                    timestamp = System.currentTimeMillis();
                }
            }

        } catch ( final Exception ex ) {
            CoreMediator.countException( ex );
        }
    }

    @Override
    public String getTag() {
        // Also the tag under which handleMessage sends the buffer.
        return "Ser";
    }

    @Override
    public String getVersion() {
        return "v{1}";
    }

    @Override
    public CallBack getCallBack() {
        return null;
    }

    @Override
    public boolean handleMessage( final Message msg ) {
        try {

            switch ( msg.what ) {
                case MSG_SERVICE_STATE_CHANGE:
                case MSG_PENDING_RECORD: {
                    // msg.obj holds the unfinished record from scheduleReport; this adds its
                    // c{...} part and the record's closing brace before moving it into the shared
                    // buffer.
                    final StringBuilder buffer = (StringBuilder) msg.obj;

                    buffer.append( "c{" );
                    appendCellInfo( buffer );
                    buffer.append( "}" );

                    buffer.append( "}" );

                    this.buffer.append( buffer );

                    // Only FS records carry arg1 1; LNS records wait in the buffer for the next
                    // send or discard.
                    if ( msg.arg1 == 1 ) {
                        CoreMediator.getInstance().sendData( getTag(), this.buffer.toString() );
                        this.buffer.delete( 0, this.buffer.length() );
                    }

                }
                    break;

                default:
                    break;
            }
        } catch ( final Exception ex ) {

            CoreMediator.countException( ex );
        }

        // Returning false lets the Handler's own handleMessage run as well, as the
        // Handler.Callback contract defines.
        return false;
    }

    /**
     * Same fields as the c{...} part in appendState. Before the first valid cell, operator is
     * appended as "null".
     */
    private void appendCellInfo( final StringBuilder buffer ) {
        buffer.append( operator ).append( "|" );
        if ( callActive ) {
            buffer.append( "1|" );
        } else {
            buffer.append( "0|" );
        }
        buffer.append( DateUtil.formatTimestamp( timestamp ) ).append( "|" );
        buffer.append( cellInfo.toString() ).append( "|" );
        buffer.append( String.valueOf( telephony.getNetworkType() ) );
    }

    /**
     * Returns the cell fields appendCellInfo writes, without the c{} wrapper.
     */
    public String getRecord() {
        final StringBuilder buffer = new StringBuilder();
        appendCellInfo( buffer );
        return buffer.toString();
    }
}
