package com.pp.sdk.foundation.http.transport;

import android.content.Context;
import android.os.SystemClock;

import android.util.LruCache;
import com.pp.sdk.foundation.http.HttpAsyncTask;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.response.ContentResult;
import com.pp.sdk.foundation.http.response.ErrorResponse;
import com.pp.sdk.foundation.http.response.HttpResponse;
import com.pp.sdk.foundation.http.handler.DataHandler;
import com.pp.sdk.foundation.http.handler.DataHandlerFactory;
import com.pp.sdk.foundation.http.cache.CacheDatabase;
import com.pp.sdk.foundation.network.NetworkUtils;

import java.util.List;

/**
 * 内部调用.<br>
 * <br>
 * 对/HttpAsyncTask的一个应用<br>
 * 
 * <blockquote> 将一个 Request 封装成 Task,经由 HttpTransport 的网络发送处理,最后
 * 以 HttpResponse 形式返回结果<br>
 * <br>
 * 双边沟通<br>
 * 单向 - 只是通知结果(免返回)<br>
 * 双向 - 对一个回调处理结果 </blockquote>
 * 
 */
public final class CachedHttpTask extends HttpAsyncTask {

	/**
	 * Preload slot for one cache key. State 1 means a load is in flight, 2 means it finished
	 * without content (result stays null), and 3 means result holds a ContentResult. Tasks waiting
	 * on preloadLock block while the state is 1.
	 */
	static class PreloadSlot {
		byte state = 1;
		HttpResponse result = null;

		boolean isPending() {
			return state == 1;
		}

		/**
		 * 已就緒
		 */
		public boolean isReady() {
			return state == 2;
		}

		/**
		 * <pre>
		 *  此为预载功能
		 *  
		 *  2=已就緒
		 *   ,仅被存取了一次
		 *   ,延后回收
		 *   v
		 *  3=已重复取用
		 * </pre>
		 * 
		 * @param response
		 */
		public void setResult(HttpResponse response) {
			// Only a ContentResult is kept. Any other response, including null, leaves result
			// null, so a waiting task gets null and loads on its own.
			if (response instanceof ContentResult) {
				result = response;
				state = 3;
			} else {
				state = 2;
			}
		}
	}

	/** 快取/存放缓冲区中的预加载请求 */
	private static final LruCache<String, PreloadSlot> preloadCache = new LruCache<String, PreloadSlot>(
			20);

	/** 预加载停等 */
	private static final Object preloadLock = new Object();

	/** Request Callback instance */
	private HttpTaskManager.RequestFilter callback;

	/** Request Command instance */
	private HttpRequest command;

	/** Store task removal event listener */
	private HttpTaskManager.TaskRemovalListener listener;
	
	int taskId;

	/** The slot this task registered for its own load; storePreloaded fills it. */
	private PreloadSlot loadingSlot;

	/**
	 * 建构实例.
	 * 
	 * @param callback 回调
	 * @param command 请求
	 * @param listener 任务移除监听器
	 */
	public CachedHttpTask(int taskId,
			HttpTaskManager.RequestFilter callback,
			HttpRequest command,
			HttpTaskManager.TaskRemovalListener listener) {
		this.callback = callback;
		this.command = command;
		this.listener = listener;
		this.taskId = taskId;
	}

	@Override
	protected HttpResponse doInBackground(final Object... arg) {
		final HttpRequest command = this.command;
		HttpResponse response = null;

		// A hit skips the network and also skips storePreloaded, since findPreloaded registers no
		// pending slot when it returns a result.
		response = findPreloaded(command);

		if (response == null) {
			// no preloaded

			try {
				// 透过上下文取得传入的参数
				Context context = (Context) arg[0];
				DataHandler handler = DataHandlerFactory.create(command);

				response = loadResult(context, command, handler);
			} catch (Throwable e) {
				// Any failure while loading becomes an error response, so storePreloaded still
				// runs and releases tasks waiting on the slot.
				response = new ErrorResponse(-1610612732);
			}
			storePreloaded(response, command);
		}

		// Without a callback nothing consumes the result, so the task is cancelled right after
		// loading.
		if (callback == null) {
			// one way resource release
			cancel();
		}

		return response;
	}

	/**
	 * 装载预载分页 (透过预载法而无需等待)<br>
	 * 
	 * 为减少网络等待,可以将每一个Page的组后代码设计再上一Page<br>
	 * 因在分页浏览呈现上,已进入前一个Page即产生抓取后一个的机会<br>
	 * 此时即可取用Preload资料,来减少抓取资料的等待<br>
	 * 
	 * @param command (输入参数)请求对象
	 * @return 响应实例.. 或 空 如果从预加载的数据没有找到
	 */
	private HttpResponse findPreloaded(HttpRequest command) {
		LruCache<String, PreloadSlot> cache = preloadCache;
		HttpResponse result = null;

		// The lookup is skipped when enabled is off or the cache is empty.
		if (command.enabled && cache.size() > 0) {

			PreloadSlot slot = cache.get(command.getCacheKey());

			if (slot != null) {
				// 是否仍在预载处理流程中
				if (slot.isPending()) {
					synchronized (preloadLock) {
						// This is a loop because notifyAll wakes every waiter for every key.
						// Interrupts are swallowed and the wait resumes.
						while (slot.isPending()) {
							try {
								preloadLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
				}
				// 为 空 或 已取消就直接回传这个 slot.result
				result = slot.result;
				// 只是取得 refer.
				if (slot.isReady()) {
					// 存取次数仅 1 时回收
					cache.remove(command.getCacheKey());
				}
			}
		}

		// Only an encrypted request registers a pending slot, so later identical requests wait for
		// it instead of loading again. A ready slot without content was removed above, while a
		// content slot stays and keeps serving hits.
		if (result == null) {
			// 记录预载处理

			if (command.encrypted) {
				synchronized (preloadLock) {
					// An identical request registered its slot since the lookup above: this one
					// looks again, and waits for that slot.
					if (command.enabled && cache.snapshot().containsKey(command.getCacheKey())) {
						return findPreloaded(command);
					}
					// The key can still be present here when enabled is off, because the lookup
					// was skipped. That case throws rather than overwrite another task's slot.
					if (cache.snapshot().containsKey(command.getCacheKey())) {
						throw new IllegalStateException("this commandId="
								+ Integer.toHexString(command.commandId)
								+ ",already had preLoad task");
					}
					cache.put(command.getCacheKey(), loadingSlot = new PreloadSlot());
				}
			}
		}

		return result;
	}

	private HttpResponse loadResult(Context context, HttpRequest command,
			DataHandler handler) {
		HttpResponse response = null;

		// Load Data
		byte[] data = null;
		boolean freshDownload = false;

		// 先试从缓存载入内容
		// 取出快取内容须满足快取存时条件
		long storeMinutes = command.timeout;
		// command.timeout is the cache lifetime in minutes. Zero or less skips both reading and
		// writing the cache database.
		if (storeMinutes > 0) {
			CacheDatabase db = CacheDatabase.getInstance(context);
			data = db.get(command.commandId, command.getCacheKey());
		}
		if (data == null) {
			freshDownload = true;
			// The default is two attempts, and a retryCount above zero replaces it. errorCode
			// keeps the generic failure unless a disconnect or the last attempt sets it.
			int i, retryMax = 2;
			int errorCode = -1610612732;

			if (command.retryCount > 0) {
				retryMax = command.retryCount;
			}

			// 使用 Http 请求来获取所需要的内容
			HttpTransport httpTransport;
			byte[] requestBytes = null;

			// protocolType 2 sends a GET with no body. Every other value sends a POST with the
			// handler's request bytes.
			switch (command.protocolType) {
				case 2:
					httpTransport = new HttpGetRequest();
					break;
				default:
					httpTransport = new HttpPostRequest();
					requestBytes = handler.getRequestBytes();
			}
			// 执行传输请求
			String urlPath = handler.getPath();
			// The loop stops early on cancel. Each failed attempt sleeps 1 s, including the last,
			// so two failing attempts cost about 2 s plus request time. A null response records no
			// code.
			for (i = 0; i < retryMax && !isCancelled(); i++) {

				// 执行通信
				HttpTransport.TransportResponse rsp = httpTransport
						.sendRequest(handler.isEncrypted(), urlPath,
								requestBytes);

				if (rsp != null) {
					// 判断执行状态
					if (rsp.code == 1) {
						data = rsp.data;
						command.responseLength = data.length;
						if (requestBytes != null) {
							command.requestLength = requestBytes.length;
						}
						break;
					} else if (!NetworkUtils.isNetworkConnected(context)) {
						// 判断是否断网
						errorCode = -1610612733;
						break;
					}
					// Only the last attempt's code is kept; earlier codes are ignored.
					if (i == retryMax - 1) {
						errorCode = rsp.code;
					}
				}
				SystemClock.sleep(1000L);
			}
			if (data == null) {
				return new ErrorResponse(errorCode);
			}
		}
		// 构造内容@Handler
		response = handler.parseResponse(data);

		// A cached entry that no longer parses is deleted, so the next call downloads again.
		if (storeMinutes > 0 && !freshDownload
				&& response instanceof ErrorResponse) {
			// 错误的缓存存在时，删除
			CacheDatabase db = CacheDatabase.getInstance(context);
			db.remove(command.commandId, command.getCacheKey());

			if (((ErrorResponse) response).errorCode == -1610612729) {
				HttpPostRequest
						.reportStatError(-43,
								handler.getPath());
			}
		}
		// Only fresh downloads that parse into a ContentResult are written, kept for storeMinutes.
		if (storeMinutes > 0 && freshDownload
				&& response instanceof ContentResult) {
			CacheDatabase db = CacheDatabase.getInstance(context);
			db.put(command.commandId, command.getCacheKey(), storeMinutes, data);
		}

		return response;
	}

	/**
	 * 针对预加载缓存<br>
	 * <br>
	 * 缓存有效的 ContentResult 响应实例，在调用回调方法后，<br>
	 * 标记回收，以在下次对于相同键值的获取时能直接返回缓存<br>
	 * <br>
	 * 
	 * @param response (输入参数)参数
	 * @param command (输入参数)请求对象
	 */
	private void storePreloaded(HttpResponse response,
			HttpRequest command) {
		// This must follow findPreloaded for the same command, which made the pending slot filled
		// here; the slot is filled even when the cache has dropped it since. notifyAll releases
		// tasks blocked in findPreloaded.
		if (command.encrypted) {
			synchronized (preloadLock) {
				loadingSlot.setResult(response);
				// Notify pending task
				preloadLock.notifyAll();
			}
		}
	}

	/**
	 * 针对即将回传的响应实例，进行其后置处理<br>
	 * <br>
	 * 例如：缓存已取消任务所取得的有效内容<br>
	 * 同步<br>
	 * <br>
	 * 
	 * @param response (输入参数)参数
	 */
	protected void deliverResult(HttpResponse response) {
		// Content fetched by a cancelled task is kept as a state 3 slot, so the next request for
		// the same key gets it without loading.
		if (isCancelled() && response instanceof ContentResult
				&& command.enabled) {

			synchronized (preloadLock) {
				PreloadSlot slot = new PreloadSlot();
				slot.setResult(response);
				preloadCache.put(command.getCacheKey(), slot);
			}
		}
		if (listener != null) {
			listener.onTaskRemoved(command.group, this);
		}
	}

	/**
	 * 将响应传送给回调
	 * 
	 * @param response (输入参数)参数
	 */
	protected void dispatchResult(HttpResponse response) {
		// Cache storing and task removal run before the callback sees the response.
		deliverResult(response);
		if (callback != null) {
			if (command.isMultipart()) {
				notifyCallbacks(command, response);
			} else {
				notifyCallback(command, response);
			}
		}
	}

	/**
	 * 将响应传送给回调
	 * 
	 * @param currentCommand (输入参数)当前所要更改的请求对象
	 * @param response (输入参数)参数
	 */
	private void notifyCallback(HttpRequest currentCommand,
			HttpResponse response) {
		if (response instanceof ContentResult) {
			callback.onSuccess(currentCommand.commandId,
					currentCommand.getPriority(), currentCommand,
					(ContentResult) response);
		} else {
			// A null response reaches the callback as an error with the generic failure code.
			if (response == null) {
				response = new ErrorResponse(-1610612732);
			}
			callback.onFailure(currentCommand.commandId,
					currentCommand.getPriority(), currentCommand,
					(ErrorResponse) response);
		}
	}

	/**
	 * 将响应传送给回调
	 * 
	 * @param currentCommand (输入参数)当前所要更改的请求对象
	 * @param response (输入参数)参数
	 */
	@SuppressWarnings("rawtypes")
	private void notifyCallbacks(HttpRequest currentCommand,
			HttpResponse response) {
		if (response instanceof ContentResult) {
			List contentList = ((ContentResult) response).getResults();
			// Result i goes to sub-request i, so the list must hold one entry per sub-request.
			if (currentCommand.isResultPerSubRequest()) {
				for (int i = 0; i < contentList.size(); i++) {
					HttpResponse rsp = (HttpResponse) contentList.get(i);
					notifyCallback((HttpRequest) currentCommand.getSubRequest(i), rsp);
				}
			} else {
				callback.onSuccess(currentCommand.commandId,
						currentCommand.getPriority(), currentCommand,
						(ContentResult) response);
			}
		} else {
			if (response == null) {
				response = new ErrorResponse(-1610612732);
			}
			if (currentCommand.isResultPerSubRequest()) {
				// Every sub-request receives the same error instance.
				for (int i = 0; i < currentCommand.getSubRequestCount(); i++) {
					HttpRequest sub = (HttpRequest) currentCommand.getSubRequest(i);
					callback.onFailure(sub.commandId,
							currentCommand.getPriority(), sub,
							(ErrorResponse) response);
				}
			} else {
				callback.onFailure(currentCommand.commandId,
						currentCommand.getPriority(), currentCommand,
						(ErrorResponse) response);
			}
		}
	}

	@Override
	protected void onCancelled(Object result) {
		deliverResult((HttpResponse) result);
	}

	@Override
	protected void onPostExecute(Object result) {
		dispatchResult((HttpResponse) result);
	}

}
