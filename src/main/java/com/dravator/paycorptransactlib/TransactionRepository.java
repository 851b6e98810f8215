/*
 * Serialises access to TransactionDBHandler for storing and querying TransactionItem records.
 * Every public method takes the same ReentrantLock, creates the handler if the field is null,
 * forwards the call unchanged and releases the lock in a finally block, even when the handler
 * throws. The lock belongs to the instance, so only calls made through one repository object are
 * serialised. Two repositories built on the same context do not block each other.
 */
package com.dravator.paycorptransactlib;

import android.content.Context;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class TransactionRepository {
    private TransactionDBHandler _handler;
    /**
     * Final, so that every method locks the same object. It guards both the lazy creation of
     * _handler and each handler call, so only one thread at a time uses the handler through this
     * repository.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    /**
     * Kept so that a handler created later is built with the same Android context as the first
     * one.
     */
    private Context _context;

    /**
     * Builds the handler at once, under the lock; the null test passes here because a new object's
     * fields start as null.
     */
    public TransactionRepository(Context context) {
        _lock.lock();
        try {
            _context = context;
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }
        } finally {
            _lock.unlock();
        }
    }

    public void addItem(TransactionItem item) {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            _handler.addItem(item);
        } finally {
            _lock.unlock();
        }
    }

    public TransactionItem getItemById(int id) {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getItemById(id);
        } finally {
            _lock.unlock();
        }
    }

    public List<TransactionItem> getAllItems() {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getAllItems();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Returns the value the handler reports for the update, unchanged.
     */
    public int updateItem(TransactionItem item)
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.updateItem(item);
        } finally {
            _lock.unlock();
        }
    }

    public void deleteItem(TransactionItem item) {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            _handler.deleteItem(item);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * The three overloads narrow the lookup step by step: one reference string, then terminal,
     * merchant and PAN, then those three plus a transaction type. Each passes its arguments to the
     * handler's matching overload.
     */
    public TransactionItem getByReferenceData(String refData)
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getByReferenceData(refData);
        } finally {
            _lock.unlock();
        }
    }

    public TransactionItem getByReferenceData(String terminalId, String merchId, String pan)
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getByReferenceData(terminalId, merchId, pan);
        } finally {
            _lock.unlock();
        }
    }

    public TransactionItem getByReferenceData(String terminalId, String merchId, String pan,
                                              TransactionTypesEnum transact)
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getByReferenceData(terminalId, merchId, pan, transact);
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Returns a single item, unlike getTransactionsPendingStatus, which returns a list filtered by
     * the approval flag it is given.
     */
    public TransactionItem getPendingTransactions()
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getPendingTransactions();
        } finally {
            _lock.unlock();
        }
    }

    public List<TransactionItem> getTransactionsPendingStatus(boolean isApproved)
    {
        _lock.lock();
        try {
            if (_handler == null) {
                _handler = new TransactionDBHandler(_context);
            }

            return _handler.getTransactionsPendingStatus(isApproved);
        } finally {
            _lock.unlock();
        }
    }
}
