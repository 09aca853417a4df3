/*
 * Renders a category dataset as a line chart of coverage percentages over time and writes it to
 * disk as a 1000 by 600 pixel JPEG. The static createChart does all the work, and the frame
 * constructor plays no part in it. The last column of the dataset is covered by a shaded band
 * labelled as the most recent result.
 */
package com.wm.cis.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class LineChartCreator extends ApplicationFrame {

    /**
     * Constructs a new application frame.
     * 
     * @param title
     *            the frame title.
     */
    public LineChartCreator(final String title) {
        super(title);
    }

    /**
     * Column keys become the time labels along the domain axis, and each row becomes one line. An
     * empty dataset returns early because the marker below reads the column key at index
     * getColumnCount() - 1, which would then be -1.
     */
    public static void createChart(CategoryDataset dataset, String imagePath,
            String title) throws IOException {
        if (dataset.getColumnCount() == 0) {
            return;
        }
        JFreeChart chart = ChartFactory.createLineChart(title, "Time", // domain
                                                                       // axis
                                                                       // label
                "Coverage (%)", // range axis label
                dataset, // data
                PlotOrientation.VERTICAL, // orientation
                true, // include legend
                true, // tooltips
                false // urls
                );

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        CategoryAxis domainAxis = plot.getDomainAxis();
        // Tilting the category labels by 45 degrees keeps long time labels from running into each
        // other when there are many columns.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        // The theme does not replace settings made after this call.
        ChartUtilities.applyCurrentTheme(chart);
        // adjust margin in the range axis...

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Leaves headroom of 15% of the axis range above the largest value, so the item labels
        // over the highest points stay inside the plot.
        rangeAxis.setUpperMargin(0.15);
        // Ticks fall only on whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot
                .getRenderer();
        renderer.setBaseShapesVisible(true);
        renderer.setDrawOutlines(true);
        // With fill paint turned on, each point's shape is filled with the white set next and
        // drawn with an outline.
        renderer.setUseFillPaint(true);
        renderer.setBaseFillPaint(new Color(255, 255, 255));
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());

        renderer.setBaseItemLabelsVisible(true);

        // The band sits on the last column key, for example the fifth of five time columns. Its
        // blue has alpha 25 of 255, so the points still show through.
        CategoryMarker marker = new CategoryMarker(dataset.getColumnKey(dataset
                .getColumnCount() - 1), new Color(0, 0, 255, 25), new
 BasicStroke(
                1.0f));
        marker.setDrawAsLine(false);
        marker.setLabel("Most Recent Result");
        marker.setLabelFont(new Font("Dialog", Font.BOLD, 11));
        marker.setLabelTextAnchor(TextAnchor.CENTER);
        marker.setLabelOffset(new RectangleInsets(20.0, -20, 70.0, 70.0));

        plot.addDomainMarker(marker, Layer.FOREGROUND);

        // A failure to write the file at imagePath surfaces as the IOException this method
        // declares.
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

        createChart(new DefaultCategoryDataset(), "D:/chart.jpeg",
                "Coverage Summary of A");

    }
}
