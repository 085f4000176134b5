/*
 * Declares the commands a device session can send to a connected pen and the lookups it can make
 * about paper and notebooks. Every method may throw RemoteException, Android's error for a failed
 * binder call. Methods returning void hand back no value through this interface. Those returning
 * Bitmap, String, numbers or PaperBackground answer the call directly. Most lookups take a long
 * paper or page address.
 */
package com.belravan.android.sdkservice.devicesession;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;

import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.lsdatastore.data.PaperBackground;

public interface ICommandTransport {

  public void audioRecordingPaused() throws RemoteException;

  public void audioRecordingStarted() throws RemoteException;

  public void audioRecordingStopped() throws RemoteException;

  public void enableAutoPairingMode(boolean enable) throws RemoteException;

  public void getAllPenInfo() throws RemoteException;

  public Bitmap getBackgroundImage(long address, Rect size) throws RemoteException;

  public void getBatteryInfo() throws RemoteException;

  public void getConnectedPenName() throws RemoteException;

  public void getDocumentInfo(String appId) throws RemoteException;

  public void getDocumentList() throws RemoteException;

  public int getNotebookCopyIndex(long paperAddress) throws RemoteException;

  /**
   * One overload finds the cover by paper address and resolution. The other uses a notebook GUID
   * with a copy index and a resolution (LSDeviceSession names them copyIndex and density).
   */
  public Bitmap getNotebookCover(long paperAddress, int resolution) throws RemoteException;

  public Bitmap getNotebookCover(String notebookGuid, int width, int height) throws RemoteException;

  public String getNotebookGuid(long address) throws RemoteException;

  public String getPageAfdLocation(long address) throws RemoteException;

  public void getPageInfo(long address) throws RemoteException;

  public String getPageLabel(long paperAddress) throws RemoteException;

  /**
   * This returns a boxed Integer, unlike the int returned by the copy-index lookups. Unboxing a
   * null result into an int throws NullPointerException.
   */
  public Integer getPageNumber(long paperAddress) throws RemoteException;

  public PaperBackground getPaperBackground(long address) throws RemoteException;

  public int getPaperCopyIndex(long paperAddress) throws RemoteException;

  public String getPaperGuid(long address) throws RemoteException;

  public int getPenActivationState() throws RemoteException;

  public void getPenId() throws RemoteException;

  public void getPenProperty(PenProperty penProperty) throws RemoteException;

  public void getPenTime() throws RemoteException;

  /**
   * The three stroke queries filter by timestamp, by page address, or by both.
   */
  public void queryStrokesAfterTimestamp(long time) throws RemoteException;

  public void queryStrokesOnPage(long address) throws RemoteException;

  public void queryStrokesOnPageAfterTimestamp(long address, long time) throws RemoteException;

  public void startFindingConnectedPen() throws RemoteException;

  public void stopFindingConnectedPen() throws RemoteException;
}
