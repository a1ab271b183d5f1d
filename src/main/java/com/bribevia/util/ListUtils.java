/*
 * Set operations on String lists built on HashSet and ArrayList.removeAll, each returning a new
 * list.
 */
package com.bribevia.util;

import java.util.ArrayList;
import java.util.HashSet;

public class ListUtils {
    // 去除重复元素
    public static ArrayList<String> distinct(ArrayList<String> list) {
        ArrayList<String> a = null;
        // Going through a HashSet drops duplicates but also the list order.
        HashSet h = new HashSet(list);
        a = new ArrayList(h);
        return a;
    }
    // exclude为false时返回list1中不在list2中的元素，为true时返回两者的交集
    public static ArrayList<String> difference(ArrayList<String> list1, ArrayList<String> list2, Boolean exclude) {
        ArrayList<String> list = (ArrayList<String>) list1.clone();
        ArrayList<String> intersection = (ArrayList<String>) list1.clone();
        list.removeAll(list2);// 此方法可以取道list1中与list2不同的内容
        // 交集
        if (exclude) {
            intersection.removeAll(list);
            list = intersection;
        }

        return list;
    }
}
