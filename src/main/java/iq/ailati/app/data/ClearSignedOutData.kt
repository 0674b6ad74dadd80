/*
 * Deletes the cached me.json and catalog.json files, then calls En.clear().
 */
package iq.ailati.app.data

internal fun Repo.clearSignedOutData() {
    file("me.json").delete(); file("catalog.json").delete()
    En.clear()
}
