/*
 * Brings the origin resource tree in line with the update resource tree, level by level: app
 * config, group list, group configs, gallery configs (nested to any depth through sub-galleries)
 * and effect configs. At each level two counters are compared. A higher version calls updateLevel,
 * which clears that level's files on the update provider or does nothing. A higher upper-level
 * version calls updateUpperLevel, which walks the children: those only in the update are loaded,
 * walked and copied whole, those in both are compared only when their list entry's version is
 * higher, and those only in the origin get deleteBranch. A config is copied to the origin only
 * after its children are handled, and I/O failures are logged while the walk goes on.
 */
package uk.co.sysatro.picjoker.resources.update;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.AppConfig;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.GroupList;
import uk.co.sysatro.picjoker.resources.Versioned;

/**
 * The public constructor and update() are the only entry points; every other method is private and
 * reached from update().
 */
public class VersionController {

	private Context context;

	/**
	 * Source of the update configs, and the only provider on which loadResource, clearLevelFiles,
	 * copyToOrigin and deleteBranch are called.
	 */
	private UpdateResourceProvider updateResources;
	/**
	 * Read only for comparison: its configs give the versions and child lists the update is
	 * measured against.
	 */
	private AResourceProvider originResources;

	public VersionController(Context context) {
		this.context = context;
		updateResources = new UpdateResourceProvider(context);
		originResources = new AResourceProvider(context);
	}

	/**
	 * The origin cache is cleared at the start and again at the end, so the run starts from
	 * freshly read origin configs and keeps none of those read during the walk.
	 */
	public void update() {
		originResources.clearCache();
		updateResources.loadResource("app-config.xml", null);
		AppConfig updateAppConfig = updateResources.getAppConfig();

		if (updateAppConfig != null) {
			// Example: update version 3 with upper-level 5, against the instance's 2 and 5, copies
			// app-config.xml and calls only updateLevel; 2 and 6 against 2 and 5 copies it and
			// walks the group list.
			if (updateAppConfig.getVersion() > AppConfig.getInstance().getVersion()
					|| updateAppConfig.getUpperLevelVersion() > AppConfig
							.getInstance().getUpperLevelVersion()) {
				// A failed copy is only logged; the level checks below still run.
				try {
					updateResources.copyToOrigin("app-config.xml");
				} catch (IOException e) {
					Log.e(VersionController.class.getName(),
							"Error update level app-config", e);
				}
			}
			if (updateAppConfig.getVersion() > AppConfig.getInstance().getVersion()) {
				updateLevel(updateAppConfig);
			}
			if (updateAppConfig.getUpperLevelVersion() > AppConfig
					.getInstance().getUpperLevelVersion()) {
				updateUpperLevel(updateAppConfig);
			}
			// reload the origin app config after the update
			originResources.getAppConfig();
		}

		originResources.clearCache();
	}

	/**
	 * Performs no work, so a higher app version has no effect beyond the app-config copy above.
	 */
	private void updateLevel(AppConfig updateAppConfig) {

	}

	/**
	 * Loads group-list.xml from the update with a fresh GroupList as parent and compares it with
	 * the origin's list on both counters; the list file is copied only when a counter was higher
	 * or the origin has no list.
	 */
	private void updateUpperLevel(AppConfig updateAppConfig) {
		updateResources.loadResource("group-list.xml",
				new GroupList());
		GroupList updateGroupList = updateResources.getGroupList();
		GroupList originGroupList = originResources.getGroupList();
		boolean someChanges = false;
		if (updateGroupList != null) {
			// The child walk reads the origin list's groups, so it is skipped when the origin list
			// is missing; the update list is then copied as it is.
			if (originGroupList != null
					&& updateGroupList.getUpperLevelVersion() > originGroupList
							.getUpperLevelVersion()) {
				updateUpperLevel(updateGroupList);
				someChanges = true;
			}
			// An origin without a readable list takes the update's one.
			if (originGroupList == null
					|| updateGroupList.getVersion() > originGroupList.getVersion()) {
				updateLevel(updateGroupList);
				someChanges = true;
			}
			if (someChanges) {
				try {
					updateResources.copyToOrigin(
							"group-list.xml", updateGroupList);
				} catch (IOException e) {
					Log.e(VersionController.class.getName(),
							"Error update level app-config", e);
				}
			}
		}
	}

	/**
	 * Performs no work; a higher list version only leads to the copy of group-list.xml.
	 */
	private void updateLevel(GroupList updateGroupList) {
	}

	/**
	 * Decides whether a group is new with List.contains, that is by Versioned equality. Example:
	 * with update groups A and B and origin groups A and C, where B and C are absent from the
	 * other list, A is reloaded only if its entry version is higher, B is loaded and copied whole,
	 * and deleteBranch is called for C.
	 */
	private void updateUpperLevel(GroupList updateGroupList) {
		// Read again here; the only caller has already checked that the origin list is not null.
		GroupList originGroupList = originResources.getGroupList();
		for (Versioned updateGroup : updateGroupList.getGroups()) {
			if (!originGroupList.getGroups().contains(updateGroup)) {
				// Group absent from the origin: its config is loaded, its galleries walked, its
				// level files cleared, and group-config.xml copied last.
				updateResources.loadResource(
						AResourceProvider.getGroupConfigPath(updateGroup
								.getName()), updateGroupList);
				GroupConfig updateGroupConfig = updateResources.getGroup(
						updateGroup.getName(), updateGroupList);
				// An unreadable update config skips the group; nothing is copied for it.
				if (updateGroupConfig != null) {
					updateUpperLevel(updateGroupConfig);
					updateLevel(updateGroupConfig);
					try {
						updateResources.copyToOrigin(
								"group-config.xml",
								updateGroupConfig);
					} catch (IOException e) {
						Log.e(VersionController.class.getName(),
								"Error update level app-config", e);
					}
				}
			} else {
				// Group in both lists: its config is reloaded only when the update entry's version
				// is higher, for example 4 against 3; equal entry versions leave the group
				// untouched.
				if (updateGroup.getVersion() > findVersionedByName(
						originGroupList.getGroups(), updateGroup.getName())
						.getVersion()) {
					updateResources.loadResource(
							AResourceProvider.getGroupConfigPath(updateGroup
									.getName()), updateGroupList);
					GroupConfig updateGroupConfig = updateResources.getGroup(
							updateGroup.getName(), updateGroupList);
					GroupConfig originGroupConfig = originResources.getGroup(
							updateGroup.getName(), updateGroupList);
					// Listed in the origin but its config cannot be read there: deleteBranch is
					// called for it on the update provider and nothing is copied.
					if (originGroupConfig == null) {
						updateResources.deleteBranch(updateGroup.getName(),
								updateGroupList);
						continue;
					}
					if (updateGroupConfig != null) {
						// Same two-counter check as for the group list: either higher counter runs
						// its walk and triggers the copy.
						boolean someChanges = false;
						if (updateGroupConfig.getUpperLevelVersion() > originGroupConfig
								.getUpperLevelVersion()) {
							updateUpperLevel(updateGroupConfig);
							someChanges = true;
						}
						if (updateGroupConfig.getVersion() > originGroupConfig
								.getVersion()) {
							updateLevel(updateGroupConfig);
							someChanges = true;
						}
						if (someChanges) {
							try {
								updateResources.copyToOrigin(
										"group-config.xml",
										updateGroupConfig);
							} catch (IOException e) {
								Log.e(VersionController.class.getName(),
										"Error update level group-list");
							}
						}
					}
				}
			}
		}
		// Groups listed only in the origin have their branch deleted; this runs after the
		// additions, over the origin list read at the start.
		for (Versioned originGroup : originGroupList.getGroups()) {
			if (!updateGroupList.getGroups().contains(originGroup)) {
				updateResources.deleteBranch(originGroup.getName(),
						updateGroupList);
			}
		}
	}

	/**
	 * Linear search returning the first entry whose name equals the given name, or null when none
	 * does; each entry's getName() must be non-null.
	 */
	private Versioned findVersionedByName(List<Versioned> versionedList,
			String name) {
		Versioned result = null;
		for (Versioned versioned : versionedList) {
			if (versioned.getName().equals(name)) {
				result = versioned;
				break;
			}
		}
		return result;
	}

	private void updateLevel(GroupConfig updateGroupConfig) {
		// Clears this group's level files on the update provider; callers copy the config only
		// after this step.
		updateResources.clearLevelFiles(updateGroupConfig);
	}

	private void updateUpperLevel(GroupConfig updateGroupConfig) {
		// The cast requires the parent of the group config to be a GroupList.
		GroupConfig originGroupConfig = originResources.getGroup(
				updateGroupConfig.getName(),
				(GroupList) updateGroupConfig.getParent());
		if (originGroupConfig == null) {
			// a new group: all its galleries are new
			originGroupConfig = new GroupConfig();
		}
		// Same add, compare and delete scheme as for groups, applied to this group's galleries
		// with the group config as parent.
		for (Versioned updateGallery : updateGroupConfig.getGalleries()) {
			if (!originGroupConfig.getGalleries().contains(updateGallery)) {
				updateResources.loadResource(
						AResourceProvider.getGalleryConfigPath(updateGallery
								.getName()), updateGroupConfig);
				GalleryConfig updateGalleryConfig = updateResources.getGallery(
						updateGallery.getName(), updateGroupConfig);
				if (updateGalleryConfig != null) {
					updateUpperLevel(updateGalleryConfig);
					updateLevel(updateGalleryConfig);
					try {
						updateResources.copyToOrigin(
								"gallery-config.xml",
								updateGalleryConfig);
					} catch (IOException e) {
						Log.e(VersionController.class.getName(),
								"Error update level group-list");
					}
				}
			} else {
				if (updateGallery.getVersion() > findVersionedByName(
						originGroupConfig.getGalleries(),
						updateGallery.getName()).getVersion()) {
					updateResources.loadResource(
							AResourceProvider.getGalleryConfigPath(updateGallery
									.getName()), updateGroupConfig);
					GalleryConfig updateGalleryConfig = updateResources
							.getGallery(updateGallery.getName(),
									updateGroupConfig);
					GalleryConfig originGalleryConfig = originResources
							.getGallery(updateGallery.getName(),
									updateGroupConfig);
					if (originGalleryConfig == null) {
						updateResources.deleteBranch(updateGallery.getName(),
								updateGroupConfig);
						continue;
					}
					if (updateGalleryConfig != null) {
						boolean someChanges = false;
						if (updateGalleryConfig.getUpperLevelVersion() > originGalleryConfig
								.getUpperLevelVersion()) {
							updateUpperLevel(updateGalleryConfig);
							someChanges = true;
						}
						if (updateGalleryConfig.getVersion() > originGalleryConfig
								.getVersion()) {
							updateLevel(updateGalleryConfig);
							someChanges = true;
						}
						if (someChanges) {
							try {
								updateResources.copyToOrigin(
										"gallery-config.xml",
										updateGalleryConfig);
							} catch (IOException e) {
								Log.e(VersionController.class.getName(),
										"Error update level group-list");
							}
						}
					}
				}
			}
		}
		// For a new group the empty placeholder above has no galleries, so nothing is deleted.
		for (Versioned originGallery : originGroupConfig.getGalleries()) {
			if (!updateGroupConfig.getGalleries().contains(originGallery)) {
				updateResources.deleteBranch(originGallery.getName(),
						updateGroupConfig);
			}
		}
	}

	private void updateLevel(GalleryConfig updateGalleryConfig) {
		updateResources.clearLevelFiles(updateGalleryConfig);
	}

	/**
	 * Walks two child kinds in turn, sub-galleries and then effects, with the same scheme;
	 * sub-galleries recurse into this method, so nesting has no fixed depth.
	 */
	private void updateUpperLevel(GalleryConfig updateGalleryConfig) {
		GalleryConfig originGalleryConfig = originResources.getGallery(
				updateGalleryConfig.getName(), updateGalleryConfig.getParent());
		if (originGalleryConfig == null) {
			// a new gallery: all its children are new
			originGalleryConfig = new GalleryConfig();
		}
		for (Versioned updateSubGallery : updateGalleryConfig.getSubGalleries()) {
			if (!originGalleryConfig.getSubGalleries().contains(
					updateSubGallery)) {
				updateResources.loadResource(
						AResourceProvider
								.getGalleryConfigPath(updateSubGallery.getName()),
						updateGalleryConfig);
				GalleryConfig updateSubGalleryConfig = updateResources
						.getGallery(updateSubGallery.getName(),
								updateGalleryConfig);
				if (updateSubGalleryConfig != null) {
					// Recursion walks the new sub-gallery's own children before its level files
					// are cleared and its config copied.
					updateUpperLevel(updateSubGalleryConfig);
					updateLevel(updateSubGalleryConfig);
					try {
						updateResources.copyToOrigin(
								"gallery-config.xml",
								updateSubGalleryConfig);
					} catch (IOException e) {
						Log.e(VersionController.class.getName(),
								"Error update level group-list");
					}
				}
			} else {
				if (updateSubGallery.getVersion() > findVersionedByName(
						originGalleryConfig.getSubGalleries(),
						updateSubGallery.getName()).getVersion()) {
					updateResources.loadResource(
							AResourceProvider
									.getGalleryConfigPath(updateSubGallery
											.getName()), updateGalleryConfig);
					GalleryConfig updateSubGalleryConfig = updateResources
							.getGallery(updateSubGallery.getName(),
									updateGalleryConfig);
					GalleryConfig originSubGalleryConfig = originResources
							.getGallery(updateSubGallery.getName(),
									updateGalleryConfig);
					if (originSubGalleryConfig == null) {
						updateResources.deleteBranch(updateSubGallery.getName(),
								updateGalleryConfig);
						continue;
					}
					if (updateSubGalleryConfig != null) {
						boolean someChanges = false;
						if (updateSubGalleryConfig.getUpperLevelVersion() > originSubGalleryConfig
								.getUpperLevelVersion()) {
							updateUpperLevel(updateSubGalleryConfig);
							someChanges = true;
						}
						if (updateSubGalleryConfig.getVersion() > originSubGalleryConfig
								.getVersion()) {
							updateLevel(updateSubGalleryConfig);
							someChanges = true;
						}
						if (someChanges) {
							try {
								updateResources.copyToOrigin(
										"gallery-config.xml",
										updateSubGalleryConfig);
							} catch (IOException e) {
								Log.e(VersionController.class.getName(),
										"Error update level group-list");
							}
						}
					}
				}
			}
		}
		// Sub-galleries listed only in the origin have their branch deleted before the effects are
		// handled.
		for (Versioned originSubGallery : originGalleryConfig
				.getSubGalleries()) {
			if (!updateGalleryConfig.getSubGalleries().contains(
					originSubGallery)) {
				updateResources.deleteBranch(originSubGallery.getName(),
						updateGalleryConfig);
			}
		}

		// Effects follow the same scheme, with configs located through getEffectConfigPath and
		// parented to this gallery.
		for (Versioned updateEffect : updateGalleryConfig.getEffects()) {
			if (!originGalleryConfig.getEffects().contains(updateEffect)) {
				updateResources.loadResource(
						AResourceProvider.getEffectConfigPath(updateEffect
								.getName()), updateGalleryConfig);
				EffectConfig updateEffectConfig = updateResources.getEffect(
						updateEffect.getName(), updateGalleryConfig);
				if (updateEffectConfig != null) {
					// The effect walk performs no work; only the level-file clearing and the copy
					// have an effect.
					updateUpperLevel(updateEffectConfig);
					updateLevel(updateEffectConfig);
					try {
						updateResources.copyToOrigin(
								"effect-config.xml",
								updateEffectConfig);
					} catch (IOException e) {
						Log.e(VersionController.class.getName(),
								"Error update level group-list");
					}
				}
			} else {
				if (updateEffect.getVersion() > findVersionedByName(
						originGalleryConfig.getEffects(),
						updateEffect.getName()).getVersion()) {
					updateResources.loadResource(
							AResourceProvider.getEffectConfigPath(updateEffect
									.getName()), updateGalleryConfig);
					EffectConfig updateEffectConfig = updateResources
							.getEffect(updateEffect.getName(),
									updateGalleryConfig);
					EffectConfig originEffectConfig = originResources
							.getEffect(updateEffect.getName(),
									updateGalleryConfig);
					if (originEffectConfig == null) {
						updateResources.deleteBranch(updateEffect.getName(),
								updateGalleryConfig);
						continue;
					}
					if (updateEffectConfig != null) {
						boolean someChanges = false;
						if (updateEffectConfig.getUpperLevelVersion() > originEffectConfig
								.getUpperLevelVersion()) {
							updateUpperLevel(updateEffectConfig);
							someChanges = true;
						}
						if (updateEffectConfig.getVersion() > originEffectConfig
								.getVersion()) {
							updateLevel(updateEffectConfig);
							someChanges = true;
						}
						if (someChanges) {
							try {
								updateResources.copyToOrigin(
										"effect-config.xml",
										updateEffectConfig);
							} catch (IOException e) {
								Log.e(VersionController.class.getName(),
										"Error update level group-list", e);
							}
						}
					}
				}
			}
		}
		// Effects listed only in the origin have their branch deleted; for a new gallery the
		// placeholder has none.
		for (Versioned originEffect : originGalleryConfig.getEffects()) {
			if (!updateGalleryConfig.getEffects().contains(originEffect)) {
				updateResources.deleteBranch(originEffect.getName(),
						updateGalleryConfig);
			}
		}
	}

	/**
	 * Clears the effect's level files on the update provider before its config is copied.
	 */
	private void updateLevel(EffectConfig updateEffectConfig) {
		updateResources.clearLevelFiles(updateEffectConfig);
	}

	/**
	 * Performs no work, as effects have no child list; a higher effect upper-level version still
	 * marks a change and leads to the copy.
	 */
	private void updateUpperLevel(EffectConfig updateEffectConfig) {

	}
}
