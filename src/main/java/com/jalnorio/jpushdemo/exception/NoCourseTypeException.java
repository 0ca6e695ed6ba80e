package com.jalnorio.jpushdemo.exception;

/**
 * 课件没有可读的课程类型。
 */
public class NoCourseTypeException extends Exception {
}
