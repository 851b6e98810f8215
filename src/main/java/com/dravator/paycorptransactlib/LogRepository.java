/*
 * Serializes access to one LogDBHandler so that log writes, reads and deletions made through the
 * same repository object never overlap. Every public method takes the lock, creates the handler if
 * the field is empty, forwards the call and unlocks in a finally block, so an exception from the
 * handler still releases the lock. The lock belongs to the instance, so two repositories built
 * separately do not block each other.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LogRepository
{
    /**
     * A ReentrantLock lets the thread that holds it lock again without blocking; each lock call
     * here is matched by one unlock in finally.
     */
    private final ReentrantLock _lock = new ReentrantLock();

    /**
     * Created in the constructor from the stored context and reused for every later call.
     */
    private LogDBHandler _handler;
    private Context _context;

    public LogRepository(Context context) {
        _lock.lock();
        try{
            _context = context;
            if (_handler == null) {
                _handler = new LogDBHandler(_context);
            }
        }
        finally {
            _lock.unlock();
        }
    }

    public void writeLowPriorityItem(String tag, String text){
        _lock.lock();
        try{
            if (_handler == null) {
                _handler = new LogDBHandler(_context);
            }
            _handler.writeLowPriorityItem(tag, text);
        }
        finally {
            _lock.unlock();
        }
    }

    public void writeInformation(String tag, String text){
        _lock.lock();
        try{
            if (_handler == null) {
                _handler = new LogDBHandler(_context);
            }
            _handler.writeInformation(tag, text);
        }
        finally {
            _lock.unlock();
        }
    }

    public void writeWarning(String tag, String text){
        _lock.lock();
        try{
            if (_handler == null) {
                _handler = new LogDBHandler(_context);
            }
            _handler.writeWarning(tag, text);
        }
        finally {
            _lock.unlock();
        }
    }

    public void writeError(String tag, String text){
        _lock.lock();
        try{
            if (_handler == null) {
                _handler = new LogDBHandler(_context);
            }
            _handler.writeError(tag, text);
        }
        finally {
            _lock.unlock();
        }
    }

    public void addItem(LogItem item) {
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            _handler.addItem(item);
        }
        finally {
            _lock.unlock();
        }
    }

    public boolean deleteItem(LogItem item){
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            // The handler's result is returned only after the finally block has released the lock.
            return _handler.deleteItem(item);
        }
        finally {
            _lock.unlock();
        }
    }

    public List<LogItem> getAllItems(){
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            return _handler.getAllItems();
        }
        finally {
            _lock.unlock();
        }
    }

    /**
     * level must not be null, since its constant name is passed on as the Level text to match; for
     * example Info matches the rows written by writeInformation.
     */
    public List<LogItem> getAll(LogTypeEnum level){
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            return _handler.getAll(level.name());
        }
        finally {
            _lock.unlock();
        }
    }

    /**
     * logSize is passed on unchanged; LogDBHandler.minimizeLog works out the cut-off Id from it.
     */
    public void minimizeLog(int logSize){
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            _handler.minimizeLog(logSize);
        }
        finally {
            _lock.unlock();
        }
    }

    public void deleteLogs(){
        _lock.lock();
        try{
            if (_handler == null){
                _handler = new LogDBHandler(_context);
            }
            _handler.deleteLogs();
        }
        finally {
            _lock.unlock();
        }
    }
}
