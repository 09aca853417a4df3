/*
 * Renders a category dataset of passed and failed test counts as a stacked bar chart, with one bar
 * per time column, and saves it as a 1000 by 600 pixel JPEG. createChart does all the work
 * statically. It tilts the time labels, puts a value label on each segment and shades the last
 * column as the most recent result. Series 0 is painted green and series 1 red, so callers must
 * add the passed row before the failed row to get the intended colours. main builds a ten-column
 * sample dataset and writes it to a fixed path.
 */
package com.wm.cis.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class StackedBarChartCreator extends ApplicationFrame {

    /**
     * Creates a new demo.
     * 
     * @param title
     *            the frame title.
     */
    public StackedBarChartCreator(final String title) {
        super(title);
    }

    /**
     * An empty dataset returns early because the marker below reads the column key at index
     * getColumnCount() - 1.
     */
    public static void createChart(CategoryDataset dataset, String imagePath,
            String title) throws IOException {
        if (dataset.getColumnCount() == 0) {
            return;
        }
        JFreeChart chart = ChartFactory.createStackedBarChart(title, 
                // domain axis label
                "Time", 
                // range axis label
                "No. of test cases", 
                // data
                dataset, 
                // orientation
                PlotOrientation.VERTICAL, 
                // include legend
                true, 
                // tooltips
                false, 
                // urls
                false);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        StackedBarRenderer renderer = (StackedBarRenderer) plot
        .getRenderer();
        // Bars are drawn without outlines. Each segment carries its own value label from the
        // standard generator, for example 20 on the failed part of a column.
        renderer.setDrawBarOutline(false);
        renderer.setBaseItemLabelsVisible(true);

        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        ChartUtilities.applyCurrentTheme(chart);

        // Both ends of each gradient share one point and one colour, so the result is a solid
        // fill.
        final GradientPaint green = new GradientPaint(0.0f, 0.0f, Color.green,
                0.0f, 0.0f, Color.green);

        final GradientPaint red = new GradientPaint(0.0f, 0.0f, Color.red,
                0.0f, 0.0f, Color.red);

        // Series indexes follow the order in which row keys were first added: 0 is "Passed" and
        // 1 is "Failed".
        renderer.setSeriesPaint(0, green);
        renderer.setSeriesPaint(1, red);

        // With the sample data in main, the last column key is today9, so the band covers that
        // bar. Its alpha of 25 out of 255 keeps the bar visible beneath it.
        CategoryMarker marker = new CategoryMarker(dataset.getColumnKey(dataset
                .getColumnCount() - 1), new Color(0, 0, 255, 25), new 
                BasicStroke(1.0f));
        marker.setDrawAsLine(false);
        marker.setLabel("Most Recent Result");
        marker.setLabelFont(new Font("Dialog", Font.BOLD, 11));
        marker.setLabelTextAnchor(TextAnchor.CENTER);
        marker.setLabelOffset(new RectangleInsets(20.0, -20, 70.0, 70.0));

        plot.addDomainMarker(marker, Layer.FOREGROUND);

        ChartUtilities.saveChartAsJPEG(new File(imagePath), chart, 1000, 600);
    }
    /**
     * Starting point for the demonstration application.
     * 
     * @param args
     *            ignored.
     * 
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Failed is stacked on passed, so this first column totals 300020. That makes the range
        // axis far taller than the 3020 totals of the other nine columns.
        dataset.addValue(300000.0, "Passed", "today");
        dataset.addValue(20.0, "Failed", "today");
        
        dataset.addValue(3000.0, "Passed", "today1");
        dataset.addValue(20.0, "Failed", "today1");
        
        dataset.addValue(3000.0, "Passed", "today2");
        dataset.addValue(20.0, "Failed", "today2");
        
        dataset.addValue(3000.0, "Passed", "today3");
        dataset.addValue(20.0, "Failed", "today3");
        
        dataset.addValue(3000.0, "Passed", "today4");
        dataset.addValue(20.0, "Failed", "today4");
        
        dataset.addValue(3000.0, "Passed", "today5");
        dataset.addValue(20.0, "Failed", "today5");
        
        dataset.addValue(3000.0, "Passed", "today6");
        dataset.addValue(20.0, "Failed", "today6");
        
        dataset.addValue(3000.0, "Passed", "today7");
        dataset.addValue(20.0, "Failed", "today7");
        
        dataset.addValue(3000.0, "Passed", "today8");
        dataset.addValue(20.0, "Failed", "today8");
        
        dataset.addValue(3000.0, "Passed", "today9");
        dataset.addValue(20.0, "Failed", "today9");
        // The backslash is escaped in the Java string, so the file is written to d:\TCGraph.jpeg.
        createChart(dataset, "d:\\TCGraph.jpeg", "Test summary of A");
    }

}
