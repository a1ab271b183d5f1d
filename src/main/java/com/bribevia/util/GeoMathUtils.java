package com.bribevia.util;

import com.amap.api.maps.model.LatLng;

/**
 * Planar maths on raw degree values, treating longitude and latitude as x and y. Distances are in
 * degrees, not metres.
 */
public class GeoMathUtils {
  /**
   * 两点之间的距离
   *
   * @param p1
   * @param p2
   * @return
   */
  public static double distanceBetween(LatLng p1, LatLng p2) {
    return Math.sqrt((p1.longitude - p2.longitude) * (p1.longitude - p2.longitude) +
            (p1.latitude - p2.latitude) * (p1.latitude - p2.latitude));
  }

  /**
   * 向量p-p2与向量p1-p2的点积
   *
   * @param p
   * @param p1
   * @param p2
   * @return
   */
  public static double dotProduct(LatLng p, LatLng p1, LatLng p2) {
    return (p.longitude - p2.longitude) * (p1.longitude - p2.longitude) +
            (p.latitude - p2.latitude) * (p1.latitude - p2.latitude);
  }

  /**
   * 对坐标point进行投影，求得投影点的坐标
   *
   * @param point
   * @param origin
   * @param end
   * @return
   */
  public static double[] projectPoint(LatLng point, LatLng origin, LatLng end) {
    double[] latLng = new double[2];

    // t is the position along origin->end, so 0 gives origin and 1 gives end. With origin (0,0),
    // end (0,2) and point (1,1), t is 0.5 and the projection is (0,1).
    double t = projectionRatio(point, origin, end);
    latLng[0] = origin.latitude + t * (end.latitude - origin.latitude);
    latLng[1] = origin.longitude + t * (end.longitude - origin.longitude);

    return latLng;
  }

  /**
   * 计算坐标point到起始点origin、终点end所在线段的距离
   */
  public static double pointToSegmentDistance(LatLng point, LatLng origin, LatLng end) {
    double dist = 0.0f;

    double t = projectionRatio(point, origin, end);
    if (t < 0 || t > 1) {
      // 起始点与终点之间无投影坐标，取该点到较近端点（起始点或终点）的距离
      dist = GeoUtils.distanceBetween(point, t > 1 ? end : origin);
    } else {
      // 起始点与终点之间有投影坐标，则计算投影坐标到该点的距离即为点和线的距离
      double[] projectPoint = projectPoint(point, origin, end);
      LatLng p = new LatLng(projectPoint[0], projectPoint[1]);
      dist = GeoUtils.distanceBetween(point, p);
    }

    return dist;
  }

  /**
   * 计算点的投影占比
   *
   * @param point
   * @param origin
   * @param end
   * @return
   */
  public static double projectionRatio(LatLng point, LatLng origin, LatLng end) {
    // The projection ratio is the dot product over squared length. If origin equals end, the
    // segment is that point and the ratio is 0.
    double length = distanceBetween(origin, end);
    return length == 0 ? 0 : dotProduct(point, end, origin) / (length * length);
  }

}
