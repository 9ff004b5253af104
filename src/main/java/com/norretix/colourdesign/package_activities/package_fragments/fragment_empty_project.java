package com.norretix.colourdesign.package_activities.package_fragments;

/**
 * The "add new project" screen opened from fragment_projects; fragment_add_new_project does the work.
 */
public class fragment_empty_project extends fragment_add_new_project {
}
