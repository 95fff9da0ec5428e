/*
 * Implements the client-side QAManager on top of RepositoryManagerBase and tracks the messages
 * handed out but not yet acknowledged. getMessageByFilterNoWait() fetches the first delivery
 * matching a filter and, outside mode 0, adds it to the in-memory unacked list; acknowledge(),
 * acknowledgeUntil() and acknowledgeAll() later give those deliveries status 60, write history and
 * remove them from the list. Each repository change runs in one sub-transaction:
 * startSubTransaction() creates or reuses it, endSubTransaction() commits it, and
 * cleanUpSubTransaction() in a finally rolls back whatever was not committed. The public
 * operations hold _mgrLock.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.DeliveryObject;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.NotFoundException;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This is the client implementation of the Connection Manager.
 *
 */
public final class RepositoryManager extends RepositoryManagerBase implements QAManager
{
    /*
    * Messages that were received as a result of a receive operation
    * and yet to be acked.
    */
    private ArrayList _unacked;

    /*
    * Sub-transaction used for most message-manipulation (receive, ack
    * and recover).
    */
    private BeanRepositoryTransaction _subTrans;

    /**
     * Package-private: instances are created only within this package.
     */
    RepositoryManager()
    {
        super();

        _unacked = new ArrayList();
        _subTrans = null;
    }

    /**
     * Opens the manager in the given acknowledgement mode.
     *
     * @param mode the acknowledgement mode; mode 2 is rejected.
     */
    public void open(short mode) throws QAExceptionImpl
    {
        synchronized (_mgrLock)
        {
            if (_isOpen)
            {
                throwError(ResMan.getString("IDS_QANYLIB_ALREADY_OPEN_ERROR"), 1022);
            }

            if (mode == 2)
            {
                throwError(ResMan.getString("IDS_QANYLIB_INVALID_OPEN_MODE_ERROR"), 1000);
            }

            internalOpen();

            // Make sure we don't keep ack'd objects from last session when reopening the manager.
            _unacked.clear();

            // _mode governs later fetches: in mode 0 getMessageByFilterNoWait() gives deliveries
            // status 60 at once, and in other modes they wait in _unacked for an acknowledge call.
            _mode = mode;

            logInfo(ResMan.getString("IDS_QANYLIB_MANAGER_OPENED", String.valueOf(mode)));
        }
    }

    /**
     * Acknowledges the given message if it is in the unacked list.
     *
     * @param message the message to acknowledge.
     */
    public void acknowledge(QAMessage message) throws QAExceptionImpl
    {
        SimpleMessage msg = (SimpleMessage) message;
        synchronized (_mgrLock)
        {
            checkIsOpen();

            if (msg == null)
                throwError(ResMan.getString("IDS_QANYLIB_MSG_ACKNOWLEDGE_ERROR"), ResMan.getString("IDS_QANYLIB_NULL_MSG"), 1020);
            if (msg.getInternalIsBrowsedMsg())
                throwError(ResMan.getString("IDS_QANYLIB_ACK_BROWSE_ERROR"), 1020);
            // Linear search by message id; only the first matching entry is acknowledged and then
            // the loop breaks, and a message not in the list is passed over with no error and no
            // repository change.
            int index = 0;
            while (index < _unacked.size())
            {
                UnackedMsg unackedMsg = (UnackedMsg) _unacked.get(index);
                DeliveryObject delvObj = unackedMsg.getMsgObject();
                if (!delvObj.getMsgId().equals(msg.getMessageID()))
                {
                    index++;
                    continue;
                }

                /*
                * Treat the ack and the "removal-from-unacked-list" as the
                * same thing, so basically if it is in unacked list, we change
                * the status to ACKED, and remove it from the unacked list.
                */
                try
                {
                    logInfo(ResMan.getString("IDS_QANYLIB_MSG_ACKED", msg.getMessageID()), 6);

                    // The status change, the history record and the multi-part update share one
                    // sub-transaction committed by endSubTransaction(); if any step throws, the
                    // finally rolls it back and the entry stays in _unacked.
                    BeanRepositoryTransaction trans = startSubTransaction();

                    delvObj.setStatus(60);
                    delvObj.setStatusTime(new Date(System.currentTimeMillis()));
                    _msgRepos.updateDelivery(delvObj, trans);

                    // Generate a record for the history table.
                    _historyRepos.add(delvObj, trans);

                    updateMultiMsgParts(unackedMsg, trans);

                    endSubTransaction();
                    // set one-time sync flag.
                    setSyncFlag(2, false);

                    // Removal comes after the commit, so the in-memory entry is dropped only once
                    // the repository change has been committed.
                    _unacked.remove(index);
                }
                catch (BeanRepositoryException exc)
                {
                    throwError(ResMan.getString("IDS_QANYLIB_MSG_ACKNOWLEDGE_ERROR"), exc.getMessage(), 1020, exc.getErrorCode());
                }
                finally
                {
                    cleanUpSubTransaction();
                } // finally

                break;
            }
        }
    }

    /**
     * Acknowledges all unacked messages up to and including the given message.
     *
     * @param message the last message to acknowledge.
     */
    public void acknowledgeUntil(QAMessage message) throws QAExceptionImpl
    {
        SimpleMessage msg = (SimpleMessage) message;
        int found = 0;
        synchronized (_mgrLock)
        {
            checkIsOpen();

            if (msg == null)
                throwError(ResMan.getString("IDS_QANYLIB_MSG_ACKNOWLEDGE_ERROR"), ResMan.getString("IDS_QANYLIB_NULL_MSG"), 1020);
            if (msg.getInternalIsBrowsedMsg())
                throwError(ResMan.getString("IDS_QANYLIB_ACK_BROWSE_ERROR"), 1020);

            // The first pass only checks that the target is present; if it is not, the method
            // returns before any sub-transaction is started.
            for (int i = 0; i < _unacked.size(); i++)
            {
                UnackedMsg acked = (UnackedMsg) _unacked.get(i);
                DeliveryObject delvObj = acked.getMsgObject();
                if (delvObj.getMsgId().equals(msg.getMessageID()))
                {
                    found = 1;
                    break;
                } // if
            } // for

            if (found == 0)
                return;
            try
            {
                BeanRepositoryTransaction trans = startSubTransaction();
                UnackedMsg unackedMsg = null;
                int i = 0;
                // The second pass acknowledges entries from the front up to and including the
                // target, all in one sub-transaction. Example: unacked ids A, B, C with target B:
                // A and B are updated, the loop breaks with i = 1, and i + 1 = 2 entries are
                // removed from the front, leaving C.
                for (i = 0; i < _unacked.size(); i++)
                {
                    unackedMsg = (UnackedMsg) _unacked.get(i);
                    DeliveryObject delvObj = unackedMsg.getMsgObject();

                    /*
                    * Treat the ack and the "removal-from-unacked-list" as the
                    * same thing, so basically if it is in unacked list, we change
                    * the status to ACKED, and remove it from the unacked list.
                    */
                    logInfo(ResMan.getString("IDS_QANYLIB_MSG_ACKED", delvObj.getMsgId()), 6);

                    delvObj.setStatus(60);
                    delvObj.setStatusTime(new Date(System.currentTimeMillis()));
                    _msgRepos.updateDelivery(delvObj, trans);

                    // Generate a record for the history table.
                    _historyRepos.add(delvObj, trans);
                    updateMultiMsgParts(unackedMsg, trans);

                    if (delvObj.getMsgId().equals(msg.getMessageID()))
                        break;
                }
                endSubTransaction();
                // set one-time sync flag.
                setSyncFlag(2, false);

                // i+1 number of elements should be removed.
                for (int j = 0; j < i + 1; j++)
                    _unacked.remove(0);
            }
            catch (BeanRepositoryException exc)
            {
                throwError(ResMan.getString("IDS_QANYLIB_MSG_ACKNOWLEDGE_ERROR"), exc.getMessage(), 1020, exc.getErrorCode());
            } // catch
            finally
            {
                cleanUpSubTransaction();
            }

        }
    }


    /**
     * Acknowledges all unacked messages.
     */
    public void acknowledgeAll() throws QAExceptionImpl
    {
        synchronized (_mgrLock)
        {
            checkIsOpen();
            Iterator iter = _unacked.iterator();
            try
            {
                // Every entry is updated in one sub-transaction, and the list is cleared only
                // after the commit, so a failure leaves the whole list in place. An empty list
                // still commits an empty sub-transaction and sets sync flag 2.
                BeanRepositoryTransaction trans = startSubTransaction();
                while (iter.hasNext())
                {
                    UnackedMsg unackedMsg = (UnackedMsg) iter.next();
                    DeliveryObject delvObj = unackedMsg.getMsgObject();

                    /*
                    * Treat the ack and the "removal-from-unacked-list" as the
                    * same thing, so basically if it is in unacked list, we change
                    * the status to ACKED, and remove it from the unacked list.
                    */
                    logInfo(ResMan.getString("IDS_QANYLIB_MSG_ACKED", delvObj.getMsgId()), 6);


                    delvObj.setStatus(60);
                    delvObj.setStatusTime(new Date(System.currentTimeMillis()));
                    _msgRepos.updateDelivery(delvObj, trans);

                    // Generate a record for the history table.
                    _historyRepos.add(delvObj, trans);
                    updateMultiMsgParts(unackedMsg, trans);
                }
                endSubTransaction();
                // set one-time sync flag.
                setSyncFlag(2, false);

                _unacked.clear();
            }
            catch (BeanRepositoryException exc)
            {
                throwError(ResMan.getString("IDS_QANYLIB_MSG_ACKNOWLEDGE_ERROR"), exc.getMessage(), 1020, exc.getErrorCode());
            } // catch
            finally
            {
                cleanUpSubTransaction();
            }

        }
    }

    /**
     * Forgets all unacked messages and takes a new receiver id.
     */
    public void recover() throws QAExceptionImpl
    {
        synchronized (_mgrLock)
        {
            checkIsOpen();

            logInfo(ResMan.getString("IDS_QANYLIB_MGR_RECOVER"), 6);

            // Drop the unacked list without changing the stored status of its messages.
            _unacked.clear();
            // The new id is stamped onto every delivery that getMessageByFilterNoWait() fetches
            // after this point.
            _receiverid = getGuid();

        }
    }


    /**
     * Starts a sub-transaction, or returns the one already started.
     *
     * @throws BeanRepositoryException
     * @return BeanRepositoryTransaction
     */
    BeanRepositoryTransaction startSubTransaction() throws BeanRepositoryException, QAExceptionImpl
    {
        // Reuses a sub-transaction that is already open, so all the steps of one operation share
        // it; only endSubTransaction() and cleanUpSubTransaction() clear the field.
        if (_subTrans == null)
        {
            _subTrans = _reposFactory.startTransaction();
        }

        return _subTrans;
    }

    /**
     * Ends (commits) the sub-transaction.
     *
     * @throws BeanRepositoryException
     */
    void endSubTransaction() throws BeanRepositoryException
    {
        if (_subTrans != null)
        {
            // The field is cleared only after commit() returns; if the commit throws, it stays set
            // and the caller's cleanUpSubTransaction() rolls it back.
            _subTrans.commit();
            _subTrans = null;
        }

        // if we used up a sync flag on message q
        if (_syncOnEndTrans)
        {
            // re-set sync flag for ConnMgr to do a sync
            setSyncFlag(2048, false);
            // Reset after use, so the deferred sync flag 2048 is raised once for each request;
            // this block runs even when no sub-transaction was open.
            _syncOnEndTrans = false;
        }
    }

    /**
     * Rolls back the sub-transaction, if any.
     */
    void cleanUpSubTransaction()
    {
        // Called from finally blocks: after a successful endSubTransaction() the field is already
        // null and nothing is rolled back. Rollback errors are swallowed, so the field is reset in
        // every case.
        if (_subTrans != null)
        {
            try
            {
                _subTrans.rollback();
            }
            catch (BeanRepositoryException exc)
            {
                // just in case something unexpected happens: ignore and keep cleaning up manager.
            }

            _subTrans = null;
        }
    }


    /**
     * Retrieves first message matching given filter and filter args.
     *
     * @param filter
     * @param filterArgs
     * @param mode
     * @return msgObject or null if no messages available.
     */
    SimpleMessage getMessageByFilterNoWait(Filter filter, Object[] filterArgs, short mode) throws QAExceptionImpl
    {
        SimpleMessage ret = null;
        // The entry this call adds to _unacked; the finally drops it again unless the fetch is committed.
        UnackedMsg added = null;

        try
        {
            // first we get the first msg for this subscription with this
            // selector, if not found we just return null.
            BeanRepositoryTransaction trans = startSubTransaction();

            MessageObject msgObj = null;

            try
            {
                // No matching delivery: the sub-transaction, still empty, is committed and null is
                // returned; the finally then finds nothing to roll back.
                msgObj = _msgRepos.get(filter, filterArgs, trans);
            }
            catch (NotFoundException exc)
            {
                endSubTransaction();
                return null;
            }
            // update and check the delivery count of this message.
            boolean setAndCheckDeliveryCount = setAndCheckDeliveryCount(msgObj, trans);

            // set the statustime of msg
            msgObj.setStatusTime(new Date(System.currentTimeMillis()));

            // Always put deliveries in the no-sync queue.
            msgObj.setSyncStatus(0);

            // Set the target to the originator.
            msgObj.setTarget(msgObj.getOriginator());

            // The same wrapper is used for the conversion to a message, for the unacked list and
            // for updateMultiMsgParts().
            UnackedMsg ackedMsg = new UnackedMsg(msgObj);

            // If the delivery count check fails, the message is discarded
            // and not handed out.
            if (!setAndCheckDeliveryCount)
            {
                // A delivery that fails the delivery-count check is given status 50 and ret stays
                // null, so the caller gets null even though a matching delivery existed.
                msgObj.setStatus(50);
            }
            else if (mode == 0)
            {
                // Mode 0 converts the delivery and stores it with status 60 at once; it never
                // enters _unacked, so a later acknowledge() finds nothing for it.
                ret = this.messageDeliveryToQAMessage(ackedMsg, trans);

                // set the status of the delivery to "ack"
                msgObj.setStatus(60);

            }
            else
            {
                // Other modes store status 10 and keep the wrapper in _unacked; contains()
                // compares with UnackedMsg.equals(), which keeps a second fetch of an equal
                // delivery from adding a duplicate entry.
                msgObj.setStatus(10);
                ret = this.messageDeliveryToQAMessage(ackedMsg, trans);

                // keep the delivery in memory until it is acknowledged.
                if (!_unacked.contains(ackedMsg))
                {
                    _unacked.add(ackedMsg);
                    added = ackedMsg;
                }

            }

            // Stamped with the current receiver id, which recover() replaces with a new one.
            msgObj.setReceiverId(_receiverid);
            try
            {
                // If a delivery is not found during the update, the work done so far is committed
                // and null is returned; nothing stays in _unacked for it.
                _msgRepos.updateDelivery(msgObj, trans);
                _historyRepos.add(msgObj, trans);
                updateMultiMsgParts(ackedMsg, trans);
            }
            catch (NotFoundException exc)
            {
                endSubTransaction();
                return null;
            }

            // Only set the sync flag when the message was discarded or
            // acknowledged on receipt.
            if (!setAndCheckDeliveryCount || mode == 0)
            {
                // Deliveries left at status 10 raise no flag here; their flag is set later, when
                // they are acknowledged.
                setSyncFlag(2, true);
            }

            endSubTransaction();
            added = null;

        }
        catch (BeanRepositoryException exc)
        {
            // Repository errors are passed to throwError() with code 1007; the finally still rolls
            // back the open sub-transaction.
            throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), exc.getMessage(), 1007, exc.getErrorCode());
            return ret;
        }
        finally
        {
            cleanUpSubTransaction();
            if (added != null)
            {
                _unacked.remove(added);
            }
        }

        return ret;
    }

}
