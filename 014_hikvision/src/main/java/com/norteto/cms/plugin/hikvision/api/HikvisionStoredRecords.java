/*
 * Searches a recorder for stored video in a time range and returns the recorded intervals.
 * getRecStatusChanges builds a CMSearchDescription XML document through searchPlayback, posts it
 * to the content search resource, and reads each match's start and end times back out of the
 * CMSearchResult reply. The two searchPlayback overloads only build the document; the public
 * method owns the HTTP call and the parsing. A null HTTP response gives an empty list rather than
 * an error.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.google.common.collect.Lists;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HikvisionStoredRecords {

  /**
   * Relative resource path; HttpService receives it unchanged as the POST target.
   */
  private static final String SEARCH_CONTENT = "/ISAPI/ContentMgmt/search";
  
  /**
   * One shared formatter both writes the request's startTime and endTime and parses the reply's
   * times, so both sides use the same pattern.
   */
  private static final DateFormat DATE_FORMAT_XML = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

  private final HttpService httpService;

  public HikvisionStoredRecords(HttpService httpService) {
    this.httpService = httpService;
  }

  /**
   * The single track searched is derived from the channel, and the one start to end pair becomes
   * the only timeSpan in the request.
   */
  public List<StorageInterval> getRecStatusChanges(String channelIdCms, Date start, Date end)
      throws TransformerException, IOException, ParseException {
    // The track ID is the CMS channel ID with "01" appended, for example channel "3" gives track
    // "301".
    String[] tracksId = { channelIdCms + "01" };
    Map<Date, Date> timeSpans = new HashMap<Date, Date>();
    timeSpans.put(start, end);

    Document input = searchPlayback(Arrays.asList(tracksId), timeSpans);
    String request = HikvisionXmlUtil.ConvertXMLToString(input);
    // The XML is serialised to a string before posting, because postRequest takes the body as
    // text.
    HttpResponse response = httpService.postRequest(SEARCH_CONTENT, request);
    List<StorageInterval> changes = Lists.newArrayList();

    if (response != null) {
      Document docResult = HikvisionXmlUtil.readResponse(response);

      String searchResult = "/CMSearchResult/matchList/searchMatchItem";
      // Both XPath results come from the same searchMatchItem list, so the i-th start and the i-th
      // end belong to the same match item.
      String[] startTimes = XPathUtils.evaluateXPathArray(searchResult + "/timeSpan/startTime", docResult);
      String[] endTimes = XPathUtils.evaluateXPathArray(searchResult + "/timeSpan/endTime", docResult);

      // Each match pairs start and end by position; a reply with no match items gives an empty
      // list.
      for (int i = 0; i < startTimes.length; i++) {
        changes.add(StorageInterval.dates(DATE_FORMAT_XML.parse(startTimes[i]), DATE_FORMAT_XML.parse(endTimes[i])));
      }
    }

    return changes;

  }

  /**
   * Passing -1 as maxResults leaves out both paging elements, so the device applies its own
   * defaults.
   */
  private Document searchPlayback(List<String> tracksId, Map<Date, Date> timeSpans) {
    return searchPlayback(tracksId, timeSpans, -1, 0);
  }

  /**
   * Builds the request tree in a fixed child order: searchID, trackList, timeSpanList,
   * contentTypeList, then the optional paging fields.
   */
  private Document searchPlayback(List<String> tracksId, Map<Date, Date> timeSpans, int maxResults,
      int searchResultPosition) {
    Document doc = XMLUtil.createDocument("CMSearchDescription", null, null, null);
    Element root = doc.getDocumentElement();

    Element searchID = doc.createElement("searchID");
    // Each search gets a fresh random ID in UUID layout from HikvisionUUID.
    searchID.appendChild(doc.createTextNode(HikvisionUUID.generateUUIDRandom()));
    root.appendChild(searchID);

    // An empty track list or an empty map leaves out the whole wrapper element instead of writing
    // an empty one.
    if (tracksId.size() > 0) {
      Element trackList = doc.createElement("trackList");
      for (String trackId : tracksId) {
        Element track = doc.createElement("trackID");
        track.appendChild(doc.createTextNode(trackId));
        trackList.appendChild(track);
      }
      root.appendChild(trackList);
    }

    if (timeSpans.size() > 0) {
      Element timeSpanList = doc.createElement("timeSpanList");
      for (Map.Entry<Date, Date> entry : timeSpans.entrySet()) {
        Element timeSpan = doc.createElement("timeSpan");

        Element startTime = doc.createElement("startTime");
        startTime.appendChild(doc.createTextNode((DATE_FORMAT_XML.format(entry.getKey()))));
        Element endTime = doc.createElement("endTime");
        endTime.appendChild(doc.createTextNode(DATE_FORMAT_XML.format(entry.getValue())));

        timeSpan.appendChild(startTime);
        timeSpan.appendChild(endTime);
        timeSpanList.appendChild(timeSpan);
      }
      root.appendChild(timeSpanList);
    }

    Element contentTypeList = doc.createElement("contentTypeList");
    Element contentType = doc.createElement("contentType");
    // Only video content is requested.
    contentType.appendChild(doc.createTextNode("video"));
    contentTypeList.appendChild(contentType);
    root.appendChild(contentTypeList);

    // Paging is written only when maxResults is 0 or more, and the position element is then always
    // added with it.
    if (maxResults > -1) {
      Element maxResultsField = doc.createElement("maxResults");
      maxResultsField.appendChild(doc.createTextNode(String.valueOf(maxResults)));
      root.appendChild(maxResultsField);

      Element searchResultPostionField = doc.createElement("searchResultPostion");
      // A negative position is clamped to 0, so -5 is sent as "0".
      searchResultPostionField.appendChild(doc.createTextNode(String.valueOf(searchResultPosition < 0 ? 0 : searchResultPosition)));
      root.appendChild(searchResultPostionField);
    }
    return doc;
  }
}
