/*
 * A non-reentrant lock built on the object's monitor. lock waits while syncLock is set and then
 * sets it; unlock clears it and wakes all waiters. A thread that calls lock twice without
 * unlocking blocks itself forever. m_event is not read here.
 */
package kw.jni.uth5x;

public class MyMutex
{   		
	private boolean syncLock = false ;							//MUTEXロック
	public boolean  m_event = false;					
	public MyMutex(){ }
	public synchronized void lock(){
		while( syncLock ){									//ロックされているか
			try {                         
				 // Any exception from wait, including interruption, is swallowed and the loop
				 // waits again, so a thread blocked in lock cannot be interrupted out of it.
				 wait();			                     		//lock解除まち
			}
			catch (Exception e)
			{	
			}
		}		
		syncLock = true ;									//ロック開始
	}
	public synchronized void unlock()
	{		
		syncLock = false ;									//ロック解除
		// notifyAll wakes every waiter. The first to get the monitor takes the lock; the others
		// see syncLock set again and go back to waiting.
		notifyAll();										//wait設定している全てのスレッドに通知
	}    
}
