/*
 * Fetches a route from the Directions API as XML and flattens it into a list of map points.
 * fetchDirectionsXml sends a request built from the origin, destination and travel mode, parses
 * the response into a DOM Document, and returns null on any failure. parseSteps walks every step
 * element. For each step it adds the start point, then the points decodePolyline decodes from the
 * step's encoded polyline, then the end point. findChildIndex locates named children in a node's
 * child list.
 */
package com.ixririx.pruksa.merchant;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class v2GetRouteDirection {

    /**
     * Scans linearly for the first child with the given node name and returns -1 when none
     * matches; child lists can include text nodes, so fixed indexes cannot be assumed.
     */
    private int findChildIndex(NodeList nodes, String name){
        for (int i = 0; i < nodes.getLength(); i++){
            if (nodes.item(i).getNodeName().equals(name)){
                return i;
            }
        }

        return -1;
    }

    /**
     * Decodes the encoded polyline format: each point is stored as latitude and longitude deltas
     * from the previous point, and each value is written as a run of characters.
     */
    private ArrayList<LatLng> decodePolyline(String encoded){
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len){
            int b, shift = 0, result = 0;
            do{
                // Each character minus 63 is a 6-bit chunk: its low 5 bits are data, shifted 5
                // bits higher for each later chunk, and the 0x20 bit means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }while (b >= 0x20);

            // An odd result marks a negative value: result 5 gives ~(5 >> 1) = -3, and result 4
            // gives 4 >> 1 = 2.
            int dlat = ((result & 1) > 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;

            do{
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }while (b >= 0x20);

            int dlng = ((result & 1) > 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // The running sums are in units of 1e-5 degrees, so an accumulated lat of 1385000
            // becomes 13.85.
            poly.add(new LatLng((double)lat / 1E5, (double)lng / 1E5));
        }

        return poly;
    }

    public ArrayList<LatLng> parseSteps(Document wholeDocument){
        ArrayList<LatLng> geoPías = new ArrayList<LatLng>();
        NodeList steps = wholeDocument.getElementsByTagName("step");

        // Each step must contain start_location and end_location with lat and lng children, plus
        // polyline with points; otherwise findChildIndex yields -1 and the lookup cannot continue.
        if (steps.getLength() > 0){
            for (int i = 0; i < steps.getLength(); i++){

                NodeList stepi = steps.item(i).getChildNodes();

                //Start location
                NodeList stepistart_location = stepi.item(findChildIndex(stepi , "start_location")).getChildNodes();
                double startlat = Double.parseDouble(stepistart_location.item(findChildIndex(stepistart_location, "lat")).getTextContent());
                double startlng = Double.parseDouble(stepistart_location.item(findChildIndex(stepistart_location, "lng")).getTextContent());
                // Within each step the order is start point, decoded polyline points, end point,
                // and steps are appended in document order.
                geoPías.add(new LatLng(startlat, startlng));

                //Step polyline as points
                NodeList polyline = stepi.item(findChildIndex(stepi , "polyline")).getChildNodes();
                String encpoly = polyline.item(findChildIndex(polyline, "points")).getTextContent();
                ArrayList<LatLng> polyBetweenStartAndEndLocation = decodePolyline(encpoly);
                for (int j = 0; j < polyBetweenStartAndEndLocation.size(); j++){
                    geoPías.add(new LatLng(polyBetweenStartAndEndLocation.get(j).latitude, polyBetweenStartAndEndLocation.get(j).longitude));
                }

                //End location
                NodeList stepiend_location = stepi.item(findChildIndex(stepi , "end_location")).getChildNodes();
                double endlat = Double.parseDouble(stepiend_location.item(findChildIndex(stepiend_location, "lat")).getTextContent());
                double endlng = Double.parseDouble(stepiend_location.item(findChildIndex(stepiend_location, "lng")).getTextContent());
                geoPías.add(new LatLng(endlat, endlng));
            }
        }

        return geoPías;
    }

    public Document fetchDirectionsXml(LatLng start, LatLng end, String transportMode){
        // The coordinates are joined with Java's default double-to-string form, and transportMode
        // is appended unencoded as the mode parameter.
        String urlPath = "http://maps.googleapis.com/maps/api/directions/xml?"
                + "origin=" + start.latitude + "," + start.longitude + "&"
                + "destination=" + end.latitude + "," + end.longitude + "&"
                + "sensor=false&units=metric&mode=" + transportMode;


        HttpClient httpClient = new DefaultHttpClient();
        try{
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(urlPath);
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            InputStream inputStream = response.getEntity().getContent();


            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not expand entity references from the downloaded document
            factory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            // The stream is parsed fully, then closed, before the finally block shuts down the
            // client's connections, so the returned Document does not depend on the connection.
            Document resultDocument = documentBuilder.parse(inputStream);
            inputStream.close();
            return resultDocument;
        }catch (Exception ex){
            // Any network or parse error is logged and the method returns null, so callers must
            // check the result before passing it to parseSteps.
            ex.printStackTrace();
        }finally{
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }
}
