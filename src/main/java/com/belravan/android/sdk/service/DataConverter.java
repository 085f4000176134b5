/*
 * Converts device records, points, strokes, pages, raw pen events and transport types from the
 * SDK's own types into the matching data-store types. Every method is static and the class keeps
 * no state, so calls can come in any order. The composite converters reuse the smaller ones:
 * toStrokeEvent calls toStroke and toPage, toPage calls toStroke for each stroke, and toStroke
 * calls toCoordinate for each point. Event, button and transport types cross over by their integer
 * codes through fromCode or fromInt, so both sides must agree on those codes.
 */
package com.belravan.android.sdk.service;

import com.belravan.android.sdk.dispatch.RawTransport;
import com.belravan.android.sdk.events.PageAddressEvent;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.stroke.Page2;
import com.belravan.android.sdk.stroke.Stroke2;
import com.belravan.android.sdk.data.raw.events.CommandResult;
import com.belravan.android.sdk.data.raw.events.RawArchiveEvent;
import com.belravan.android.sdk.data.raw.events.RawButtonEvent;
import com.belravan.android.sdk.data.raw.events.RawStrokeEvent;
import com.belravan.android.sdk.point.Coordinate2;
import com.belravan.android.sdk.point.TimeRange2;
import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.customtypes.Coordinate;
import com.belravan.android.sdkservice.lsdatastore.customtypes.TimeRange;
import com.belravan.android.sdkservice.lsdatastore.data.DataStroke;
import com.belravan.android.sdkservice.lsdatastore.data.Page;
import com.belravan.android.sdkservice.lsdatastore.data.Stroke;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.EventType;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.VESButtonType;
import com.belravan.android.sdkservice.transport.LSTransportType;

import java.util.HashSet;
import java.util.Set;

public class DataConverter {

	private static final String TAG = DataConverter.class.getName();

	/**
	 * The display id and label go into the constructor and every other attribute goes through its
	 * setter, so a null record throws NullPointerException at the first getter.
	 */
	public static LSDeviceRecord toDeviceRecord(DeviceRecord record) {

		LSDeviceRecord deviceRecord = new LSDeviceRecord(
				record.getDisplayId(), record.getLabel());
		deviceRecord.setLabel(record.getLabel());
		deviceRecord.setFirmware(record.getFirmware());
		deviceRecord.setInPairingMode(record.isInPairingMode());
		deviceRecord.setNeedPinCode(record.isNeedPinCode());
		deviceRecord.setManufacturer(record.getManufacturer());
		deviceRecord.setModelNumber(record.getModelNumber());
		deviceRecord.setModel(record.getModel());
		deviceRecord.setPaired(record.isPaired());
		deviceRecord.setSerialNumber(record.getSerialNumber());
		deviceRecord.setType(record.getType());

		return deviceRecord;

	}

	public static Coordinate toCoordinate(
			Coordinate2 coordinate2) {
		Coordinate coordinate = new Coordinate();
		// x and y are read as public fields while the time comes through a getter, so each
		// converted point keeps its own timestamp.
		coordinate.set(coordinate2.x, coordinate2.y);
		coordinate.setTime(coordinate2.getTime());
		return coordinate;
	}

	/**
	 * The page is built from its address and time, then each stroke is converted; the time range
	 * is copied only when the source has one, otherwise the page keeps whatever its constructor
	 * set.
	 */
	public static Page toPage(Page2 page2) {
		Page page = new Page(page2.getAddress(), page2.getTime());
		// A HashSet keeps no source order, and strokes that are equal under Stroke's equals
		// collapse into one entry.
		Set<Stroke> strokes = new HashSet<Stroke>();
		for (Stroke2 stroke2 : page2.getStrokes()) {
			strokes.add(toStroke(stroke2));
		}
		page.setStrokeSet(strokes);
		TimeRange2 timeRange2 = page2.getTimeRange();
		if (timeRange2 != null) {
			TimeRange timeRange = new TimeRange(timeRange2.getStart(), timeRange2.getEnd());
			page.setTimeRange(timeRange);
		}
		return page;
	}

	public static Stroke toStroke(Stroke2 stroke2) {
		// Each stroke becomes a DataStroke with the same page address and live flag, and its
		// coordinates are added in source order, so the point sequence matches the input.
		Stroke stroke = new DataStroke(stroke2.getPageAddress(), stroke2.isLive());
		for (Coordinate2 coordinate2 : stroke2.getCoordinates()) {
			Coordinate coordinate = toCoordinate(coordinate2);
			stroke.addCoordinate(coordinate);
		}
		return stroke;
	}

	public static ArchiveEvent toArchiveEvent(RawArchiveEvent rawArchiveEvent) {
		// Timestamp, name, index, total and the final flag go through the constructor; the payload
		// is set separately below.
		ArchiveEvent archiveEvent = new ArchiveEvent(
				rawArchiveEvent.getEventTimestamp(), rawArchiveEvent.getName(),
				rawArchiveEvent.getIndex(), rawArchiveEvent.getTotal(),
				rawArchiveEvent.isFinal());
		archiveEvent.setEventData(rawArchiveEvent.getEventData());
		return archiveEvent;
	}

	public static ButtonEvent toButtonEvent(RawButtonEvent rawButtonEvent) {

		// The button type is mapped by numeric code, and the timestamp and event type are set
		// after construction because the constructor takes only the button's own time, data and
		// live flag.
		ButtonEvent buttonEvent = new ButtonEvent(
				VESButtonType.fromInt(rawButtonEvent.getButtonType().getCode()),
				rawButtonEvent.getTime(), rawButtonEvent.getPrimaryData(),
				rawButtonEvent.getSecondaryData(), rawButtonEvent.isLive());
		buttonEvent.setEventTimestamp(rawButtonEvent.getEventTimestamp());
		buttonEvent.setEventType(EventType.fromCode(rawButtonEvent.getEventType()
				.getCode()));
		buttonEvent.setEventData(rawButtonEvent.getEventData());
		return buttonEvent;
	}

	public static DataQueryEndEvent toDataQueryEndEvent(CommandResult commandResult) {
		// Only the command result's timestamp reaches the end event; no other field of the result
		// is carried over.
		DataQueryEndEvent dataQueryEndEvent = new DataQueryEndEvent(commandResult.getEventTimestamp());
		return dataQueryEndEvent;
	}

	public static PageEvent toPageEvent(PageAddressEvent pageAddressEvent){
		// The whole page and all its strokes are converted, so the event carries a full copy
		// rather than just the address.
		Page page = DataConverter.toPage(pageAddressEvent.getPage());
		if(page == null){
			return null;
		}
		PageEvent pageEvent = new PageEvent(page);
		pageEvent.setEventTimestamp(pageAddressEvent.getEventTimestamp());
		pageEvent.setEventData(pageAddressEvent.getEventData());
		pageEvent.setEventType(EventType.fromCode(pageAddressEvent.getEventType().getCode()));
		return pageEvent;
	}

	/**
	 * Events without a data class of their own (pen taps) reach clients as a plain Event whose
	 * data is the event's text.
	 */
	public static Event toEvent(Event2 event2) {
		// The empty anonymous subclass adds no behaviour, so all of the event's content comes from
		// the three setters below.
		Event event = new Event() {};
		event.setEventTimestamp(event2.getEventTimestamp());
		event.setEventType(EventType.fromCode(event2.getEventType().getCode()));
		event.setEventData(new StringBuffer(event2.toString()));
		return event;
	}

	public static StrokeEvent toStrokeEvent(RawStrokeEvent rawStrokeEvent){
		// The stroke and the page are converted separately, so the event's stroke is a distinct
		// object from any matching stroke in the page's stroke set.
		Stroke stroke = DataConverter.toStroke(rawStrokeEvent.getStroke());
		StrokeEvent strokeEvent = new StrokeEvent(stroke);
		strokeEvent.setEventTimestamp(rawStrokeEvent.getEventTimestamp());
		strokeEvent.setEventType(EventType.fromCode(rawStrokeEvent.getEventType().getCode()));
		strokeEvent.setEventData(rawStrokeEvent.getEventData());
		strokeEvent.setPage(toPage(rawStrokeEvent.getPage()));
		return strokeEvent;
	}

	public static LSTransportType toTransportType(RawTransport rawTransportType){

		// The result depends only on the integer code; what comes back for a code LSTransportType
		// does not know is decided by its fromCode.
		LSTransportType lsTransportType = LSTransportType.fromCode(rawTransportType.getCode());

		return lsTransportType;

	}


}
