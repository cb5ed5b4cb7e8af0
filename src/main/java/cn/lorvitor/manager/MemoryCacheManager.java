/*
 * A small generic key/value cache on a HashMap, with one-shot waiters. getAsync answers at once
 * when the key is cached, otherwise it queues the listener. The next add with a non-null key then
 * calls every queued listener and empties the queue.
 */
package cn.lorvitor.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryCacheManager<K,V> {
	private Map<K,V> map = new HashMap<K,V>();
	private List<DataListener> listeners;
	
	public interface DataListener<K,V>{
		void onGetData(K k,V v,boolean isSync);
	}
	
	private List<DataListener> getListners(){
		if(listeners == null){
			listeners = new ArrayList<DataListener>();
		}
		
		return listeners;
	}

	private void addListener(DataListener listener){
		if(!getListners().contains(listener)){
			getListners().add(listener);
		}
	}
	
	/**
	 * Protected, so instances come only from subclasses or from classes in this package.
	 */
	protected MemoryCacheManager(){}
	
	public void add(K k,V v){
		// Once more than three entries are held, the whole map is dropped before the put, so it
		// never holds more than four; with 4 entries, an add leaves 1.
		if (map.size() > 3)
			map.clear();
		
		if (v != null && k != null) {
			map.put(k, v);
		}
		
		// Waiters are called with isSync true even when v is null, and the queue is cleared
		// afterwards, so each waiter is called at most once.
		if(k != null && listeners != null && listeners.size() > 0){
			for(DataListener listener:getListners()){
				listener.onGetData(k, v, true);
			}
			
			getListners().clear();
		}
	}

	public void remove(K k) {
		map.remove(k);
	}
	
	public V get(K k){
		return map.get(k);
	}
	
	public void getAsync(K k,DataListener<K, V> listener){
		V v = map.get(k);
		if(v != null && listener != null){
			listener.onGetData(k, v, false);
		}else{
			// On a miss the listener joins the queue; addListener skips one that is already
			// queued.
			addListener(listener);
		}
	}
	
	public void clear(){
		map.clear();
	}
}
