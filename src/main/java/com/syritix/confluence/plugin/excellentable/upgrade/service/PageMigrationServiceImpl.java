/*
 * Finds Confluence pages whose body, in the current or any older version, refers to legacy
 * ExcellentableDB_V0 rows by numeric id, and rewrites those references to each row's UUID.
 * getUnMigratedPages fills a static shared list on background threads and pages through it as it
 * grows. migratePage, migratePagesInSpace and migrateAllPages all call the private migrate, which
 * walks every version of a page and then drops that page from the shared list. The static list and
 * the isComplete flag are shared across calls. Once isComplete is true, the bulk methods take
 * their pages from the list instead of scanning the table again.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.service;

import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.model.PaginatedResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceListResponse;
import com.syritix.confluence.plugin.excellentable.model.ServiceResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.model.PageMigrationActionItem;
import com.syritix.confluence.plugin.excellentable.upgrade.model.PageMigrationResponse;
import com.syritix.confluence.plugin.excellentable.upgrade.util.MigrateUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageMigrationServiceImpl implements PageMigrationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PageMigrationServiceImpl.class);

	@Autowired
	private ActiveObjects ao;

	@Autowired
	private PageManager pageManager;

	@Autowired
	private I18nResolver i18nResolver;

	/**
	 * Static and shared by every call. A copy-on-write list is used because worker threads append
	 * to it while request threads read its size and take sublists.
	 */
	private static CopyOnWriteArrayList<PageMigrationActionItem> unmigratedPages = new CopyOnWriteArrayList<>();

	/**
	 * Volatile so that the polling loop in the request thread sees the write made by the observer
	 * thread.
	 */
	private static volatile boolean isComplete = false;

	@Override
	public PaginatedResponse<PageMigrationActionItem> getUnMigratedPages(int pageNumber, int limit) {
		// A scan starts only when the list is empty. A later call reuses the items found so far,
		// and a new scan runs once every listed page has been migrated away.
		if (unmigratedPages.isEmpty()) {
			// Reset before scanning so that callers wait for this scan rather than trusting a flag
			// left over from an earlier scan.
			isComplete = false;
			Set<Long> pagesWithExcTables = new HashSet<>();
			ExecutorService executorService2 = Executors.newSingleThreadExecutor();

			// Collects the ids of pages that own any legacy row. The set removes duplicates when a
			// page owns several rows.
			ao.executeInTransaction(() -> {
				ao.stream(ExcellentableDB_V0.class, entity -> {
					pagesWithExcTables.add(entity.getContentEntityId());
				});
				return null;
			});

			LOGGER.info("Fetching all Pages associated with Excellentables");

			// Runs on its own single thread so the request can return as soon as enough items
			// exist. It fans out one task per page onto a pool sized to the CPU count, polls until
			// that pool has terminated, and only then sets isComplete.
			Runnable observer = () -> {
				ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
				pagesWithExcTables.forEach(pageId -> {
					Runnable task = () -> {
						Page page = pageManager.getPage(pageId);
						if (page != null) {
							Set<Integer> excIds = getLegacyExcDbIdsFromPage(page);

							LOGGER.info("Fetching all Excellentable from previous versions of " + page.getIdAsString());
							// Check all previous versions for old excTables
							for (int ver = page.getVersion() - 1; ver >= 1; ver--) {
								AbstractPage olderVer = pageManager.getPageByVersion(page, ver);
								if (olderVer != null) {
									Set<Integer> versionExcIds = getLegacyExcDbIdsFromPage(olderVer);
									LOGGER.info(
											"Fetching all Excellentable from page " + page.getIdAsString() + " version " + ver);
									if (!versionExcIds.isEmpty()) {
										excIds.addAll(versionExcIds);
									}
								}
							}

							// A page is listed only if some version still references an existing
							// legacy row, even when the table says the page owns one.
							if (!excIds.isEmpty()) {
								unmigratedPages.addIfAbsent(new PageMigrationActionItem(pageId,
										page.getCreator() != null ? page.getCreator().getName() : null,
										page.getTitle(), page.getSpaceKey(), excIds));
							}
						}
					};
					executorService.submit(task);
				});

				executorService.shutdown();
				
				// Wait until all threads are finished
				while(!executorService.isTerminated()) {
					try {
						Thread.sleep(100);
						LOGGER.info("Waiting for get UnMigrated Pages Thread Execution Completion in Observer");
					} catch (InterruptedException e1) {
						LOGGER.error("Observer Thread Got Intrruped While Getting Unmigrated Pages");
						Thread.currentThread().interrupt();
					}
				}
				
				// Set only after every per-page task has ended, which is what lets the waiting
				// loop below stop early.
				isComplete = true;
			};
			executorService2.execute(observer);
			// Lets the observer run to the end while accepting no further tasks, so the executor's
			// thread exits afterwards.
			executorService2.shutdown();
		}

		// Wait until at least the required number of pages are found
		while(unmigratedPages.size() < pageNumber*limit && !isComplete) {
			try {
				Thread.sleep(100);
				LOGGER.info("Waiting for get UnMigrated Pages Thread Execution Completion in Process Thread");
			} catch (InterruptedException e) {
				LOGGER.error("Main Thread Got Intrruped While Getting Unmigrated Pages");
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Ceiling division: 25 items with limit 10 gives 2 plus 1, so 3 pages. The limit must be
		// above zero.
		int numPages = unmigratedPages.size()/limit;
		if (unmigratedPages.size() % limit > 0) {
			numPages++;
		}

		// Send Default Response When no Page to Migrate is Found
		if (isComplete && unmigratedPages.size() == 0) {
			return new PaginatedResponse<>(null, unmigratedPages.size(), numPages, pageNumber, limit, 
					isComplete, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.no.page.to.migrate"), "Failure");
		}

		// Send Default Response When pageNumber exceeds, number of total pages
		if (isComplete && pageNumber > numPages) {
			return new PaginatedResponse<>(null, unmigratedPages.size(), numPages, pageNumber, limit, 
					isComplete, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.page.number.exceeds"), "Failure");
		}

		// With 25 items and limit 10, page 3 takes subList(20, 25) and page 2 takes subList(10,
		// 20). The copy keeps the response from holding a view on the shared list that other
		// threads keep changing.
		int lastIndex = pageNumber == numPages? unmigratedPages.size() : limit * pageNumber;
		List<PageMigrationActionItem> pageItems =  new ArrayList<PageMigrationActionItem>(unmigratedPages.subList((pageNumber - 1) * limit, lastIndex));
		return new PaginatedResponse<>(pageItems, unmigratedPages.size(), numPages, pageNumber, limit, 
				isComplete, "Success", "Success");
	}

	/**
	 * Finds each start tag in the body and reads the text between the tag's end and the next '<'
	 * as an id. An id is kept only if it is 1 to 9 digits and a legacy row with that id exists.
	 * The search resumes after the tag, so the loop ends when no further tag is found. Each tag
	 * must be followed by a '<' for the substring to succeed.
	 */
	private Set<Integer> getLegacyExcDbIdsFromPage(ContentEntityObject page) {
		Set<Integer> ids = new HashSet<>();

		BodyContent content = page.getBodyContent();
		String contentStr = content.getBody();
		int searchFromNdx = 0;

		boolean foundTag;
		do {
			foundTag = false;

			// lookup next occurrence of excellentable-id, init with length of start tag
			int ndx = contentStr.indexOf(MigrateUtils.EXC_MACRO_ID_START_TAG, searchFromNdx);

			if (ndx != -1) {
				int idBeginNdx = ndx + MigrateUtils.START_TAG_LEN;
				int idEndNdx = contentStr.indexOf("<", idBeginNdx);
				String id = contentStr.substring(idBeginNdx, idEndNdx);
				// Nine digits at most keeps the value within int range, so parseInt cannot
				// overflow.
				if (id.matches("\\d{1,9}")) {
					ExcellentableDB_V0 excTable = ao.executeInTransaction(
							() -> ao.get(ExcellentableDB_V0.class, Integer.parseInt(id)));
					if (excTable != null) {
						ids.add(Integer.parseInt(id));
					}
				}
				foundTag = true;
				searchFromNdx = idBeginNdx;
			}
		} while (foundTag);

		return ids;
	}

	@Override
	public ServiceResponse<PageMigrationResponse> migratePage(long pageId) {
		Page page = pageManager.getPage(pageId);
		long startTime = System.currentTimeMillis();
		if (page != null) {
			LOGGER.info("Migrating Page: " + page.getTitle());

			// All versions of the page are rewritten inside one transaction.
			PageMigrationResponse data = ao.executeInTransaction(() -> {
				return migrate(page);
			});

			LOGGER.info("Migrated Page: " + page.getTitle());
			long elapsedTime = System.currentTimeMillis() - startTime;
			// The time is rounded to tenths of a second: 2,345 ms divided by 100 gives 23, and 23
			// divided by 10 gives 2.3 secs.
			float elapsedSeconds = Math.round(elapsedTime / 100)/ 10f;

			LOGGER.info("Page migration Completed in : "+elapsedSeconds + " secs");
			return new ServiceResponse<>(data, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.page.migrated"), "Success");
		} else {
			return new ServiceResponse<>(null,
					i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.page.not.exist"), "Failure");
		}
	}

	@Override
	public ServiceListResponse<PageMigrationResponse> migrateAllPages() {

		Set<Long> pagesWithExcTables = new HashSet<>();
		long startTime = System.currentTimeMillis();
		// After a finished scan, the cached list already excludes pages migrated since. Otherwise
		// every page owning a legacy row is taken from the table.
		if(isComplete) {
			unmigratedPages.stream().forEach(p -> pagesWithExcTables.add(p.getPageId()));
		} else {
			ao.executeInTransaction(() -> {
				ao.stream(ExcellentableDB_V0.class, entity -> {
					pagesWithExcTables.add(entity.getContentEntityId());
				});
				return null;
			});
		}

		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<PageMigrationResponse> list = new CopyOnWriteArrayList<>();

		// The latch holds one count per page. Each task counts down after catching any migrate
		// exception, so await returns only when every page has been handled.
		CountDownLatch latch = new CountDownLatch(pagesWithExcTables.size());

		pagesWithExcTables.forEach(p -> {
			Runnable r = () -> {
				ao.executeInTransaction(() ->{
					Page page = pageManager.getPage(p);
					if (page != null) {
						LOGGER.info("Migrating Page: " + page.getTitle());
						try {
							PageMigrationResponse response = migrate(page);
							// Pages whose migration produced no id mapping are left out of the
							// result.
							if (!response.getExcMapping().isEmpty()) {
								list.add(response);
							}
						}catch (Exception e1) {
							LOGGER.error("Error Migrating Page: " + page.getTitle(), e1);
							list.add(new PageMigrationResponse(p, true, null));
						}

						LOGGER.info("Migrated Page: " + page.getTitle());
					} else {
						// A page id that no longer resolves to a page is reported as an error with
						// no mapping.
						list.add(new PageMigrationResponse(p, true, null));
					}
					latch.countDown();
					return null;
				});
			};
			executorService.execute(r);
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			LOGGER.error("Main Thread Got Intrruped While Migrating Page(s)");
			Thread.currentThread().interrupt();
		}
		executorService.shutdown();

		long elapsedTime = System.currentTimeMillis() - startTime;
		float elapsedSeconds = Math.round(elapsedTime / 100)/ 10f;

		LOGGER.info("Page migration Completed in : "+elapsedSeconds + " secs");
		// A single error item turns the whole result into "Failure", while the successful items
		// stay in the list.
		if (list.stream().anyMatch(e -> e.isError())) {
			return new ServiceListResponse<>(list,
					i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.not.all.page.migrated"), "Failure");
		} else {
			return new ServiceListResponse<>(list, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.page.all.migrated"), "Success");
		}
	}

	@Override
	public ServiceListResponse<PageMigrationResponse> migratePagesInSpace(String spaceKey) {
		Set<Long> pagesWithExcTables = new HashSet<>();
		long startTime = System.currentTimeMillis();

		// From the cache, pages are filtered by the listed item's space key; from the table, by
		// the row's own space key.
		if (isComplete) {
			unmigratedPages.stream()
					.filter(up -> up.getSpaceKey().equals(spaceKey))
					.forEach(p -> pagesWithExcTables.add(p.getPageId()));
		} else {
			ao.executeInTransaction(() -> {
				ao.stream(ExcellentableDB_V0.class, entity -> {
					if (entity.getSpaceKey().equals(spaceKey)) {
						pagesWithExcTables.add(entity.getContentEntityId());
					}
				});
				return null;
			});
		}

		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<PageMigrationResponse> list = new CopyOnWriteArrayList<>();

		CountDownLatch latch = new CountDownLatch(pagesWithExcTables.size());

		pagesWithExcTables.forEach(p -> {
			Runnable r = () -> {
				ao.executeInTransaction(() ->{
					Page page = pageManager.getPage(p);
					if (page != null) {
						LOGGER.info("Migrating Page: " + page.getTitle());
						try {
							PageMigrationResponse response = migrate(page);
							if (!response.getExcMapping().isEmpty()) {
								list.add(response);
							}
						}catch (Exception e1) {
							LOGGER.error("Error Migrating Page: " + page.getTitle(), e1);
							list.add(new PageMigrationResponse(p, true, null));
						}

						LOGGER.info("Migrated Page: " + page.getTitle());
					} else {
						list.add(new PageMigrationResponse(p, true, null));
					}
					latch.countDown();
					return null;
				});
			};
			executorService.execute(r);
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			LOGGER.error("Main Thread Got Intrruped While Migrating Page(s)");
			Thread.currentThread().interrupt();
		}
		executorService.shutdown();

		long elapsedTime = System.currentTimeMillis() - startTime;
		float elapsedSeconds = Math.round(elapsedTime / 100)/ 10f;

		LOGGER.info("Page migration Completed in : "+elapsedSeconds + " secs");
		// Returns true if any element in the list is error
		if (list.stream().anyMatch(e -> e.isError())) {
			return new ServiceListResponse<>(list,
					i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.not.all.page.migrated"), "Failure");
		} else {
			return new ServiceListResponse<>(list, i18nResolver.getText("com.syritix.confluence.plugin.excellentable.migration.page.all.migrated"), "Success");
		}
	}

	private PageMigrationResponse migrate(Page page) {
		Boolean isError = false;
		Map<String, String> mapping = new HashMap<>();

		// The current version is handled first, then older versions newest to oldest. All of them
		// fill one mapping, so a legacy id seen in several versions gives a single entry.
		isError = migrate(page, isError, mapping);

		for( int ver = page.getVersion() -1; ver >= 1; ver--) {
			AbstractPage olderVer = pageManager.getPageByVersion(page, ver);
			if (olderVer != null) {
				isError = migrate(olderVer, isError, mapping);
			}
		}

		// Each entry becomes a two-key map; legacy id "42" becomes {legacyId: "42", UUID: <its
		// uuid>}.
		Set<Map<String, String>> excMapping = new HashSet<>();

		mapping.forEach((k, v) -> {
			Map<String, String> object = new HashMap<>();

			object.put("legacyId", k);
			object.put("UUID", v);
			excMapping.add(object);
		});

		// Removes the page from the shared list so later calls to getUnMigratedPages no longer
		// list it.
		unmigratedPages.remove(new PageMigrationActionItem(page.getId()));

		return new PageMigrationResponse(page.getId(), isError, excMapping);
	}

	/**
	 * Uses the same tag scan as getLegacyExcDbIdsFromPage, but replaces the text from the tag
	 * start up to the next '<' with the standard tag followed by the row's UUID. Only a lowercase
	 * 8-4-4-4-12 hex UUID is accepted. Ids whose row lacks one are mapped to "mapping-not-found"
	 * and set the error flag, which stays true for all later versions of the page.
	 */
	private Boolean migrate(ContentEntityObject page, Boolean isError, Map<String,String> mapping) {
		BodyContent content = page.getBodyContent();

		String contentStr = content.getBody();

		boolean changedPage = false;

		int searchFromNdx = 0;
		boolean foundTag;

		do {
			foundTag = false;

			// lookup next occurrence of excellentable-id, init with length of start tag
			int ndx = contentStr.indexOf(MigrateUtils.EXC_MACRO_ID_START_TAG,
					searchFromNdx);

			if (ndx != -1) {
				int idBeginNdx = ndx + MigrateUtils.START_TAG_LEN;
				int idEndNdx = contentStr.indexOf("<", idBeginNdx);
				String id = contentStr.substring(idBeginNdx, idEndNdx);

				if (id.matches("\\d{1,9}")) {
					ExcellentableDB_V0 exc = ao.executeInTransaction(
							() -> ao.get(ExcellentableDB_V0.class, Integer.parseInt(id)));
					if (exc != null) {
						String uuid = exc.getUUID();
						if (uuid != null && uuid.matches("\\b[0-9a-f]{8}\\b-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-\\b[0-9a-f]{12}\\b")) {
							contentStr = contentStr.substring(0, ndx) 
									+ MigrateUtils.EXC_MACRO_ID_STANDARD_TAG + uuid + contentStr.substring(idEndNdx);
							mapping.put(id,uuid);
							changedPage = true;
							isError = isError.booleanValue();
						} else {
							mapping.put(id,"mapping-not-found");
							if(!isError) {}
							isError = true;
						}
					}
				}
				foundTag = true;
				// The search continues after the start of the current match, so each pass moves
				// forward through the body.
				searchFromNdx = idBeginNdx;
			}
		} while (foundTag);

		// The body is written back only when at least one id was replaced, so unchanged versions
		// are not touched.
		if (changedPage) {
			content.setBody(contentStr);
			page.setBodyContent(content);
		}
		return isError;
	}
	
}
