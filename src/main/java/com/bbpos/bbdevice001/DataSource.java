package com.bbpos.bbdevice001;

/** A reader of the link: hands what it receives to its CommandQueue. */
abstract class DataSource {

    abstract void start();

    abstract void stop();
}
