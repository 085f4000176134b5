package com.belravan.android.sdk.dispatch;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Coordinates the request-response operation of the pen
 */
public class RequestManager {
	private static final String TAG = RequestManager.class.getSimpleName();

    /**
     * Ids are handed out from 1 to 126, wrapping back to 1. lastId holds the most recent
     * submission.
     */
    private static byte nextId = 1;
    private static byte lastId = 0;
    
    private static RequestManager instance = null;
    
    private HashMap<Byte, ResponseDispatcher> requests = new HashMap<Byte, ResponseDispatcher>();
    private ByteArrayOutputStream buffer = null;
    private PacketHeader header = new PacketHeader();
    
    private int counter = 0;
    private byte previousSeq = (byte)0;
    private boolean outOfOrder = false;
    
    private RequestManager() {    	
    }
    
    public static RequestManager getInstance() {
    	if (instance == null)
    		instance = new RequestManager();

    	return instance;
    }
    
    private byte allocateId() {
        byte cmdCode = nextId;
        // Each wrap uses one iteration, so 127 iterations visit every id from any start.
        for (int i=0; i<127; i++) {
            if (nextId < 127) {
                if (!requests.containsKey(nextId)) {
                    cmdCode = nextId;
                	nextId++;
                    break;
                }
                nextId++;
            }
            else {
                nextId = 1;
            }
        }
        
        // When no free id was found, the starting id is reused and its queued request is dropped
        // from the map without closing its buffer.
        if (requests.containsKey(cmdCode)) {
        	requests.remove(cmdCode);
        }
        return cmdCode;
    }
    
    /**
     * Queue a command for the pen with response decoder object
     * @param request Command and response transaction object
     * @return the command code assigned to the request
     */
    public byte submit(ResponseDispatcher request) {
        byte code = allocateId();
    	request.setCommandCode(code);
    	requests.put(code, request);
    	// onPacketReceived and currentRequest fall back to lastId when the header's sequence
    	// number is 0.
    	lastId = code;
    	return code;
    }
    /**
     * Queue a command for the pen
     * @param section command section
     * @param subsection command subsection
     * @return the command code assigned to the request
     */
    public byte submit(String section, String subsection) {
		ResponseDispatcher dispatcher = new ResponseDispatcher(section, subsection);	
		return submit(dispatcher);
    }
    public byte submit(String section, String subsection, String[] data) {
		ResponseDispatcher dispatcher = new ResponseDispatcher(section, subsection);
		dispatcher.setInputData(data);
		return submit(dispatcher);
    }
    public byte submit(String section, String subsection, ResponseCallback callback) {
		ResponseDispatcher dispatcher = new ResponseDispatcher(section, subsection);
		dispatcher.setListener(callback);
		return submit(dispatcher);
    }
    
    
    /**
     * Returns false whether or not the id was queued. Resetting the header makes currentRequest
     * use lastId until the next header is parsed.
     */
    public boolean cancel(byte id) {
    	boolean rc = false;
    	if (requests.get(id) != null) {
    		ResponseDispatcher dispatcher = requests.get(id);
    		dispatcher.closeResponseBuffer();
    	}
    	requests.remove(id);
    	header.reset();
        return rc;
    }
    
    /**
     * Appends a received packet segment to the response being assembled
     * @param buffer segment with its sequence byte first
     * @return on the last segment, true if the packet header marks a response
     */
    synchronized public boolean onPacketReceived(byte[] buffer)  {
        boolean rc = false;
        
        // If a buffer is already open, a new first segment is appended to it and the header is not
        // re-parsed.
        if (buffer[0] == 0) { // First segment
            if (this.buffer == null) {
        		this.buffer = new ByteArrayOutputStream();
        		header.parse(buffer);
        	}
        	
        	if (this.buffer != null) {
                counter += (buffer.length-1);
        		// header + packet
        		this.buffer.write(buffer, 1, buffer.length-1);
        		previousSeq = (byte)0x0;
        	}
        }
        else if (buffer[0] > 0) {
        	// A forward gap, such as previous 2 and got 4, is kept but flagged. A repeat or step
        	// back is dropped without writing.
        	if ((previousSeq+1) != buffer[0]) {
                if (previousSeq >= buffer[0]) {
                    // Invalid out-of-order packet/segment!
                    return rc;
                }
                else {
                	outOfOrder = true;
                }
        	}
            previousSeq = buffer[0];

            // Middle segments that arrive before any buffer is open are discarded, but previousSeq
            // still advances.
            if (this.buffer != null) {
                counter += (buffer.length-1);
        		// packet only
        		this.buffer.write(buffer, 1, buffer.length-1);
            }
        }
        else {
        	// A single-segment packet carries its own header in this last segment.
        	if (this.buffer == null) {
        		this.buffer = new ByteArrayOutputStream();
        		header.parse(buffer);
        	}

        	// Last segment with response header
        	byte sequenceNumber = header.getSequenceNumber();
        	// The sequence number is 0 to 127, so "<= 0" means 0. If the header names an unqueued
        	// id while others are queued, the segment is dropped together with its buffer.
        	if (sequenceNumber <= 0 || requests.isEmpty() || requests.get(sequenceNumber) != null) {
        		// The low 7 bits give the last segment's index. For example, 0x83 is index 3 and
        		// is expected after previous 2. Index 0 is not checked.
        		byte current = (byte)(buffer[0] & 0x7F);
        		if (current != (byte)0) {
	        		if ((previousSeq+1) != (current)) {
	        			outOfOrder = true;
	        		}
        		}
                previousSeq = buffer[0];
        		
            	if (this.buffer != null) {
                    counter += (buffer.length-1);
            		// packet + response
            		this.buffer.write(buffer, 1, buffer.length-1);
        			// The result reflects the header's response bit and is only set on a completed
        			// last segment.
        			rc = header.isResponse();
        			
        			ResponseDispatcher dispatcher = null;
        			// Delivery goes to the request named by the header, else to the last submitted
        			// one if still queued. The request stays in the map afterwards.
        			if (sequenceNumber > 0 && (dispatcher = requests.get(sequenceNumber)) != null) {
		    			dispatcher.appendResponse(this.buffer);
		    			dispatcher.setSkipResponse(outOfOrder);
        			}
        			else if (lastId > 0){
        				dispatcher = requests.get(lastId);
        				if (dispatcher != null) {
        			    	dispatcher.appendResponse(this.buffer);
        			    	dispatcher.setSkipResponse(outOfOrder);
        				}
        			}
			    	// Assembly state is cleared for the next packet, but the header is kept so
			    	// currentRequest still reports the request just answered.
			    	counter = 0;
			    	previousSeq = (byte)0;
			    	this.buffer = null;
			    	outOfOrder = false;
            	}
            	else {
                    Log.e(TAG, "addResponse - UNABLE TO CREATE ByteStream"+" "+
    					    	"prev="+previousSeq+", current="+buffer[0]+", counter="+counter);
            	}
        	}
        	else {
        		counter = 0;
        		previousSeq = (byte)0;
        		this.buffer = null;
        		outOfOrder = false;
        	}
        }
        return rc;
    }

    /**
     * Returns null when the resolved id is not queued.
     */
    public ResponseDispatcher currentRequest() {   	
        byte id = header.getSequenceNumber();
    	if (id <= 0) {
    		id = lastId;
    	}
    	return (!requests.containsKey(id) ? null : requests.get(id));
    }
}
