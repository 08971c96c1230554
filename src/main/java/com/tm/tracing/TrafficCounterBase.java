package com.tm.tracing;

import com.lanberio.util.ByteCipher;
import com.lanberio.util.Logger;

/**
 * The TrafficCounterBase represents values of the traffic counters. 
 * There are 4 values: the received and transmitted bytes over mobile
 * and over wifi connections.
 */
public class TrafficCounterBase implements Cloneable
{


	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
    protected long mobileRx;
    protected long mobileTx;
    protected long wifiRx;
    protected long wifiTx;


	/* ------------------------------------------------------------------------
	 * creation 
	 */

    /**
     * @return new object with values of this instance
     */
    @Override
    public Object clone()
    {
        try
        {
            // Object.clone copies the four long fields. It only throws for classes that do not
            // implement Cloneable, and this class does, so the null return is not reached.
            return super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
            Logger.info("RO.DataTrace", getClass().getSimpleName() + ".clone() failed: " + e.getMessage()); //$NON-NLS-1$

            return null;
        }
    }

    /**
     * Creates traffic counters with 0 bytes
     */
    public TrafficCounterBase() 
    {
        this.mobileRx = 0;
        this.mobileTx = 0;
        this.wifiRx = 0;
        this.wifiTx = 0;
    }

    /**
     * The parameter order is mobile rx, mobile tx, wifi rx, wifi tx.
     */
    public TrafficCounterBase(long mobileRx, long mobileTx, long rxWifi, long txWifi) 
    {
        this.mobileRx = mobileRx;
        this.mobileTx = mobileTx;
        this.wifiRx = rxWifi;
        this.wifiTx = txWifi;
    }


	/* ------------------------------------------------------------------------
	 * processing 
	 */

    protected boolean hasTraffic()
    {
        // is any value non-zero?
    	boolean result = (mobileRx != 0 || mobileTx != 0 || wifiRx != 0 || wifiTx != 0);

        // Negative values also count as traffic, since only zero is excluded.
        return result;
    }


    protected void addTraffic(long rx, long tx, boolean isMobile)
    {
    	if (isMobile) 
    	{
            mobileRx += rx;
            mobileTx += tx;
    	} 
    	else 
    	{
            wifiRx += rx;
            wifiTx += tx;
    	}
    }


    @Override
    public String toString()
    { 
        // Wifi values are printed before mobile ones, each as rx/tx.
        return ByteCipher.format(wifiRx, ByteCipher.FormatType.INTEGER) + "/"  //$NON-NLS-1$
              + ByteCipher.format(wifiTx, ByteCipher.FormatType.INTEGER) + "  " //$NON-NLS-1$
              + ByteCipher.format(mobileRx, ByteCipher.FormatType.INTEGER) + "/" //$NON-NLS-1$
              + ByteCipher.format(mobileTx, ByteCipher.FormatType.INTEGER);
    }

}
