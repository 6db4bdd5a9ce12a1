package minevo.informatica.rankit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ranking of the results graph: its pattern, mean distance (mu) and standard deviation (sigma)
 */
public class GraphPoint {
    private String pattern;
    private float mu;
    private float sigma;

    public GraphPoint(JSONObject jsonObject) throws JSONException {
        this.pattern = jsonObject.getString("pattern");
        this.mu = (float) jsonObject.getDouble("mu");
        this.sigma = (float) jsonObject.getDouble("sigma");
    }

    public String getPattern() {
        return pattern;
    }

    public float getMu() {
        return mu;
    }

    public float getSigma() {
        return sigma;
    }
}
