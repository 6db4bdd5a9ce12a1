/*
 * Builds a scatter chart of mu (x) against sigma (y) from a JSON response, drawing the
 * "optimaldata" and "optimalnotiesdata" arrays as two differently coloured series of unconnected
 * markers. The constructor does all the work: each array entry becomes a GraphPoint and then a
 * labelled PointValue. The x and y bounds are tracked across both series and used to fix the
 * chart's visible area with a 0.1 margin. Any missing key or malformed entry raises a
 * JSONException out of the constructor.
 */
package minevo.informatica.rankit.views;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.model.GraphPoint;

/**
 * Creates and draws the Graph of the
 * Mu - Sigma of all the ranking
 * methods requested by the user
 */
public class MainActivityGraph {

    private static final String LOG_TAG = MainActivityGraph.class.getSimpleName();
    private LineChartView graphView;
    private JSONObject response;

    public MainActivityGraph(JSONObject response, LineChartView graphView) throws JSONException
    {
        this.response = response;
        this.graphView = graphView;
        this.generateGraph();
    }

    private void generateGraph() throws JSONException
    {
        // Lets the user tap a point; both series show labels only for the selected point.
        this.graphView.setValueSelectionEnabled(true);
        List<PointValue> optimalValues = new ArrayList<>();
        ArrayList<Line> optimalLines = new ArrayList<>();

        // optimalLines is still empty here; both lines are added to it before data is handed to
        // the view.
        LineChartData data = new LineChartData(optimalLines);

        // Max and min value for the Graph
        float maxY = 0;
        float minY = 0;
        float maxX = 0;
        float minX = 0;

        Axis axisX = new Axis(); // X axis
        Axis axisY = new Axis().setHasLines(true); // Y axis
        axisX.setName("Mu");
        axisY.setName("Sigma");
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        data.setBaseValue(-2.0f);

        JSONArray optimalDataJsonArray = this.response.getJSONArray("optimaldata");

        // fetching optimal data from JSON Response
        for(int i = 0; i < optimalDataJsonArray.length(); i++){
            GraphPoint graphPoint = new GraphPoint(optimalDataJsonArray.getJSONObject(i));
            // The first point seeds the bounds, so they fit the data instead of being anchored at
            // 0.
            if (i == 0) {
                maxY = graphPoint.getSigma();
                minY = graphPoint.getSigma();
                maxX = graphPoint.getMu();
                minX = graphPoint.getMu();
            }

            Log.i(LOG_TAG, "punto: " + graphPoint.getMu() + ", " + graphPoint.getSigma());
            PointValue pointValue = new PointValue
                    (graphPoint.getMu(), graphPoint.getSigma());

            // Time to find maxY and minY values. This is helpful for the
            // viewport
            if (graphPoint.getSigma() > maxY)
                maxY = graphPoint.getSigma();
            if (graphPoint.getSigma() < minY)
                minY = graphPoint.getSigma();
            if (graphPoint.getMu() > maxX)
                maxX = graphPoint.getMu();
            if (graphPoint.getMu() < minX)
                minX = graphPoint.getMu();

            // The label shows the pattern plus the coordinates, for example "abc (0.5, 1.2)", and
            // appears only on selection.
            pointValue.setLabel(graphPoint.getPattern() + " (" + String.valueOf(graphPoint.getMu()) +
                ", " + String.valueOf(graphPoint.getSigma()) + ")");
            optimalValues.add(pointValue);
        }
        Line line = new Line(optimalValues);
        line.setColor(ChartUtils.COLORS[4]);
        line.setShape(ValueShape.DIAMOND);
        line.setFilled(true);
        line.setHasLabelsOnlyForSelected(true);
        // Without connecting lines, each series is drawn as isolated markers.
        line.setHasLines(false);
        line.setHasPoints(true);
        optimalLines.add(line);

        Log.i(LOG_TAG, "Adding series to the graph... " + optimalValues.size());

        // Dealing with Optimal No Ties data
        JSONArray optimalDataNoTiesJsonArray = this.response.getJSONArray("optimalnotiesdata");
        List<PointValue> optimalNoTiesValues = new ArrayList<PointValue>();
        // The bounds are not reseeded here, so this loop only widens the range found by the first
        // series.
        for(int i = 0; i < optimalDataNoTiesJsonArray.length(); i++)
        {
            GraphPoint graphPoint = new GraphPoint(optimalDataNoTiesJsonArray.getJSONObject(i));
            Log.i(LOG_TAG, "punto: " + graphPoint.getMu() + ", " + graphPoint.getSigma());

            // Time to find maxY and minY values. This is helpful for the
            // viewport
            if (graphPoint.getSigma() > maxY)
                maxY = graphPoint.getSigma();
            if (graphPoint.getSigma() < minY)
                minY = graphPoint.getSigma();
            if (graphPoint.getMu() > maxX)
                maxX = graphPoint.getMu();
            if (graphPoint.getMu() < minX)
                minX = graphPoint.getMu();

            PointValue pointValue = new PointValue(
                    graphPoint.getMu(), graphPoint.getSigma());
            pointValue.setLabel((graphPoint.getPattern() + " (" + String.valueOf(graphPoint.getMu()) +
                ", " + String.valueOf(graphPoint.getSigma()) + ")").toCharArray());
            optimalNoTiesValues.add(pointValue);
        }

        Line notiesLine = new Line(optimalNoTiesValues);
        // The colour and shape differ from the first series (index 4, diamonds) so the two sets
        // can be told apart.
        notiesLine.setColor(ChartUtils.COLORS[1]);
        notiesLine.setShape(ValueShape.CIRCLE);
        notiesLine.setFilled(true);
        notiesLine.setHasLabelsOnlyForSelected(true);
        notiesLine.setHasLines(false);
        notiesLine.setHasPoints(true);
        optimalLines.add(notiesLine);

        // set the line data for a graph
        this.graphView.setLineChartData(data);
        // Turns off automatic viewport calculation so the bounds set below are kept.
        this.graphView.setViewportCalculationEnabled(false);
        // All four sides are overwritten next, so only the Viewport object is reused from the
        // current maximum.
        Viewport viewport = new Viewport(this.graphView.getMaximumViewport());
        Log.i(LOG_TAG, "Top del grafico vale: " + maxY + ", Bottom del grafico vale: " + minY);
        // Each side gets a 0.1 margin so edge points are not clipped. For example, points (0.5,
        // 1.2) and (0.8, 0.9) give left 0.4, right 0.9, bottom 0.8 and top 1.3.
        viewport.top = (float) (maxY + 0.1);
        viewport.bottom = (float) (minY - 0.1);
        viewport.left = (float) (minX - 0.1);
        viewport.right = (float) (maxX + 0.1);
        // Setting the maximum viewport limits how far the chart can scroll or zoom out.
        this.graphView.setMaximumViewport(viewport);

        // Finally, graphView also allows to set the initially visible viewport.
        this.graphView.setCurrentViewport(viewport);
    }
}
