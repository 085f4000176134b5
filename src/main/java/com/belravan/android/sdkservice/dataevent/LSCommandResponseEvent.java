/*
 * Wraps a response to a pen command: the command and subcommand names, the raw response bytes, an
 * error flag and an optional table of decoded values keyed by short codes. The main constructor
 * sets the event type to COMMAND_RESPONSE and stamps the current time. setResponseTable attaches
 * the decoded values afterwards, and getResponseValue looks them up. The Parcel layout is two
 * strings, a length-prefixed byte array, a one-byte flag and an entry count, then for each entry
 * an int key followed by a value whose type depends on the key.
 */
package com.belravan.android.sdkservice.dataevent;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.EventType;
import com.belravan.android.sdkservice.transport.ProtocolConstants;

import java.util.Date;
import java.util.Hashtable;

/**
 * Data Object to cover command responses.
 * 
 * 
 */
public class LSCommandResponseEvent extends Event implements Parcelable {
  private static final String TAG = LSCommandResponseEvent.class.getSimpleName();
  private String command = "";
  private String subCommand = "";
  private byte[] commandResponse = null;
  private boolean error = false;
  private Hashtable<Short, Object> responseTable = null;

  public LSCommandResponseEvent(String command, String subCommand, byte[] commandResponse) {
    super();
    this.command = command;
    this.subCommand = subCommand;
    this.commandResponse = commandResponse;
    super.setEventType(EventType.COMMAND_RESPONSE);
    super.setEventTimestamp(new Date().getTime());
  }

  public LSCommandResponseEvent(Parcel in) {
    command = in.readString();
    subCommand = in.readString();
    commandResponse = new byte[in.readInt()];
    in.readByteArray(commandResponse);
    // The flag is stored as one byte, 1 for true and 0 for false, so any nonzero byte reads back
    // as true.
    error = (in.readByte() != 0);
    // The table is always created here, even when the count is zero, so a parceled copy never
    // holds a null table.
    responseTable = new Hashtable<Short, Object>();
    Short reponseKey = null;
    Integer responsesSize = in.readInt();
    for (int i = 0; i < responsesSize.intValue(); i++) {
      // Keys travel as int and are narrowed back to short to match the table's Short keys.
      reponseKey = ((Integer) in.readInt()).shortValue();
      // Only known response keys carry a value in the parcel
      switch (reponseKey) {
        case ProtocolConstants.KEY_RES_TGPI_VOLTAGE:
          responseTable.put(reponseKey, in.readFloat());
          break;
        case ProtocolConstants.KEY_RES_TGPI_BAT_LEVEL:
          responseTable.put(reponseKey, in.readInt());
          break;
        case ProtocolConstants.KEY_RES_TGPI_TEMPERATURE:
          responseTable.put(reponseKey, in.readInt());
          break;
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getCommand() {
    return command;
  }

  /**
   * The key is narrowed to short because the table is keyed by Short. An Integer never equals a
   * Short, so looking up with the Integer directly would always miss.
   */
  public Object getResponseValue(Integer responseKey) {
    return responseTable.get(responseKey.shortValue());
  }

  public String getSubCommand() {
    return subCommand;
  }

  public void setResponseTable(Hashtable<Short, Object> responseTable) {
    this.responseTable = responseTable;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.getCommand());
    dest.writeString(this.getSubCommand());
    dest.writeInt(this.commandResponse.length);
    dest.writeByteArray(this.commandResponse);
    dest.writeByte((byte) (error ? 1 : 0));

    // A missing table is written as a count of zero, which the reader turns into an empty table.
    if (responseTable == null) {
      dest.writeInt(0);
      return;
    }
    dest.writeInt(responseTable.size());
    for (Short key : responseTable.keySet()) {
      dest.writeInt(key.shortValue());
      switch (key) {
        case ProtocolConstants.KEY_RES_TGPI_VOLTAGE:
          dest.writeFloat((Float) responseTable.get(key));
          break;
        case ProtocolConstants.KEY_RES_TGPI_BAT_LEVEL:
          dest.writeInt((Integer) responseTable.get(key));
          break;
        case ProtocolConstants.KEY_RES_TGPI_TEMPERATURE:
          dest.writeInt((Integer) responseTable.get(key));
          break;
      }
    }
  }

  public static final Parcelable.Creator<LSCommandResponseEvent> CREATOR = new Parcelable.Creator<LSCommandResponseEvent>() {
    public LSCommandResponseEvent createFromParcel(Parcel in) {
      return new LSCommandResponseEvent(in);
    }

    public LSCommandResponseEvent[] newArray(int size) {
      return new LSCommandResponseEvent[size];
    }
  };

}
