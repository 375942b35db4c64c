/*
 * Evaluates a cubic Bézier curve for a PointF animation, with the start and end points taken from
 * the animator and the two control points fixed at construction.
 */
package com.solritor.main.mybuddyapp.utils;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BeizerEvalator implements TypeEvaluator<PointF> {
    private PointF point1, point2; //只需要中间两个点，首尾点会在动画调用时传入
    public BeizerEvalator(PointF point1, PointF point2)
    {
        this.point1 = point1;
        this.point2 = point2;
    }
    @Override
    public PointF evaluate(float t, PointF startValue, PointF endValue)
    {
        PointF result = new PointF();
        //分别计算x,y轴上的坐标，以动画完成度代入表达式即可
        result.x = startValue.x * (1 - t) * (1 - t) * (1 - t)
                + 3 * point1.x * t * (1 - t) * (1 - t) + 3 * point2.x * t * t * (1 - t)
                + endValue.x * t * t * t;
        // At t = 0.5 the weights are 1/8, 3/8, 3/8 and 1/8; t = 0 returns startValue and t = 1
        // returns endValue.
        result.y = startValue.y * (1 - t) * (1 - t) * (1 - t)
                + 3 * point1.y * t * (1 - t) * (1 - t) + 3 * point2.y * t * t * (1 - t)
                + endValue.y * t * t * t;
        return result;
    }
}
