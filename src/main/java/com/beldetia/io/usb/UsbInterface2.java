/*
 * Wraps a UsbInterface and sorts its endpoints into public fields by transfer type and direction,
 * so callers such as the stream read code can take, for example, intIn directly. The constructor
 * fills the fields once through assignEndpoint. A field stays null when the interface has no
 * endpoint of that kind.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * The UsbInterface Extension Class.
 *
 */
public class UsbInterface2 
{
	public static final String TAG = UsbInterface2.class.getSimpleName();
	public UsbEndpoint bulkOut = null;
	public UsbEndpoint bulkIn = null;
    public UsbEndpoint control = null;
    public UsbEndpoint intIn = null;  
    public UsbEndpoint intOut = null;  
    public UsbInterface nativeInterface;
    /**
     * Each endpoint is sorted by type. When two endpoints share a kind, the later one overwrites
     * the earlier. Isochronous endpoints have no case and are skipped. Interrupt endpoints must be
     * explicitly IN or OUT, while any bulk endpoint that is not OUT is stored as bulkIn.
     */
    public static void assignEndpoint(UsbInterface i_interface,UsbInterface2 o_interface)
    {
    	for(int i=0,imax=i_interface.getEndpointCount();i<imax;i++)
		{ 
			final UsbEndpoint endpoint = i_interface.getEndpoint(i);
			switch(endpoint.getType())
			{
				case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
					o_interface.control = endpoint; 
					Log.i(TAG,"find the ControlEndPoint:index:" + i +"," + o_interface.control.getEndpointNumber());
					break;
				case UsbConstants.USB_ENDPOINT_XFER_INT:
					if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
					{
						o_interface.intOut = endpoint; 
						Log.i(TAG,"find the InterruptEndpointOut:index:" + i + "," + o_interface.intOut.getEndpointNumber());
					}
					else if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					{
						o_interface.intIn = endpoint; 
						Log.i(TAG,"find the InterruptEndpointIn:index:" + i + "," + o_interface.intIn.getEndpointNumber());
					}
					break;
				case UsbConstants.USB_ENDPOINT_XFER_BULK:
					if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
					{
						o_interface.bulkOut = endpoint; 
						Log.i(TAG,"Find the BulkEndpointOut,index:" + i + "," + o_interface.bulkOut.getEndpointNumber());
					}
					else
					{
						o_interface.bulkIn = endpoint; 
						Log.i(TAG,"Find the BulkEndpointIn:index:" + i + "," + o_interface.bulkIn.getEndpointNumber());
					}
					break;
			}
		}
    }
    public UsbInterface2(UsbInterface intf)
    {
    	nativeInterface = intf;
    	assignEndpoint(intf, this);
    }
    @Override
    public String toString()
    {
    	// Lists bulkOut, bulkIn, control, intIn and intOut, each on its own indented line. Java
    	// string concatenation prints an unset field as "null".
    	return
    			"\n        " + bulkOut +
    			"\n        " + bulkIn +
    			"\n        " + control +
    			"\n        " + intIn +
    			"\n        " + intOut ;
    }
}
