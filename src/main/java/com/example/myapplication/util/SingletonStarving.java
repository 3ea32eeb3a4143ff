/*
 * One eagerly created instance holds a public list of received messages, which ZJLogActivity
 * displays directly.
 */
package com.example.myapplication.util;

import java.util.ArrayList;

//饿汉式单例：保存收到的消息
public class SingletonStarving {

    private static final SingletonStarving instance = new SingletonStarving();

    public ArrayList<String> arrayList = new ArrayList<>();

    private SingletonStarving() {
    }

    public static SingletonStarving getInstance() {
        return instance;
    }
}
