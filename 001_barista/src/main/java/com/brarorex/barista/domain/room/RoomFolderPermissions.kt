/*
 * Opens up write access on every file and folder under a room folder. On Windows it edits ACLs
 * through AclFileAttributeView; elsewhere it adds POSIX permission bits. The walk visits the room
 * folder itself first and parents before children. Each path is changed on its own, so one failure
 * is logged and the walk goes on. On Windows, files get a full-control BUILTIN\Users entry placed
 * in front of their ACL, while folders have their whole ACL rebuilt into one ALLOW entry per
 * principal behind that entry.
 */
package com.brarorex.barista.domain.room

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import org.apache.commons.lang3.SystemUtils
import org.slf4j.Logger

private const val BUILTIN_USERS = "BUILTIN\\Users"
private const val CREATOR_OWNER = "\\CREATOR OWNER"
private const val TRUSTED_INSTALLER = "NT SERVICE\\TrustedInstaller"
/**
 * Permission set granted both to the BUILTIN\Users entry and to the CREATOR OWNER entry of a
 * folder.
 */
private val windowsFullControl = setOf(
    AclEntryPermission.READ_DATA,
    AclEntryPermission.WRITE_DATA,
    AclEntryPermission.APPEND_DATA,
    AclEntryPermission.WRITE_OWNER,
    AclEntryPermission.EXECUTE,
    AclEntryPermission.DELETE,
    AclEntryPermission.DELETE_CHILD,
    AclEntryPermission.SYNCHRONIZE,
    AclEntryPermission.READ_NAMED_ATTRS,
    AclEntryPermission.WRITE_NAMED_ATTRS,
    AclEntryPermission.READ_ATTRIBUTES,
    AclEntryPermission.WRITE_ATTRIBUTES,
    AclEntryPermission.READ_ACL,
    AclEntryPermission.WRITE_ACL)
private val windowsAppliesToThisFolderAndSubFoldersAndFiles = setOf(
    AclEntryFlag.DIRECTORY_INHERIT,
    AclEntryFlag.FILE_INHERIT)
private val windowsAppliesToThisFolderAndSubFolders = setOf(
    AclEntryFlag.DIRECTORY_INHERIT)
private val posixFile664 = setOf(
    PosixFilePermission.OWNER_READ,
    PosixFilePermission.OWNER_WRITE,
    PosixFilePermission.GROUP_READ,
    PosixFilePermission.GROUP_WRITE,
    PosixFilePermission.OTHERS_READ)
/**
 * Folders get the 664 bits plus every execute bit, rwxrwxr-x, so all classes can list and enter
 * them.
 */
private val posixFolder775 = posixFile664 + setOf(
    PosixFilePermission.OWNER_EXECUTE,
    PosixFilePermission.GROUP_EXECUTE,
    PosixFilePermission.OTHERS_EXECUTE)

/**
 * Makes all files and folders below the given room folder writable, using ACLs on Windows and
 * POSIX permissions elsewhere. Failures are logged per file.
 */
fun makeRoomConfigurationFilesWritable(roomFolder: Path, log: Logger) {
    roomFolder.toFile().walkTopDown().forEach {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                modifyWindowsPermissions(it)
            } else {
                modifyPosixPermissions(it)
            }
            log.debug("Changing permissions for '{}' succeeded.", it.absolutePath)
        } catch (e: Exception) {
            log.error("Changing permissions for '{}' failed. Details: {}", it.absolutePath, e.message)
        }
    }
}

private fun modifyWindowsPermissions(file: File) {
    val view = Files.getFileAttributeView(file.toPath(),
        AclFileAttributeView::class.java)

    val acl = view.acl

    // remove all existing ALLOW entries of 'BUILTIN\Users'
    acl.removeAll {
        // Removing these first means the folder branch no longer sees the Users group as a
        // principal with ALLOW entries, so Users ends up with only the new entry rather than a
        // merged one.
        it.principal().name == BUILTIN_USERS && it.type() == AclEntryType.ALLOW
    }

    // add an entry giving 'BUILTIN\Users' full control
    val usersGroup = FileSystems.getDefault()
        .userPrincipalLookupService.lookupPrincipalByGroupName(BUILTIN_USERS)

    val usersGroupEntry = AclEntry.newBuilder()
        .setPrincipal(usersGroup)
        .setType(AclEntryType.ALLOW)
        .setFlags(windowsAppliesToThisFolderAndSubFoldersAndFiles)
        .setPermissions(windowsFullControl)
        .build()

    // A file keeps all its existing entries, and the new entry goes at index 0, ahead of all of
    // them.
    if (file.isFile) {
        acl.add(0, usersGroupEntry)
    } else {
        // consolidate the folder ACL to one ALLOW entry per principal

        // get the distinct principals of the ACL
        val principals = acl
            .map { entry -> entry.principal() }
            .distinctBy { principal -> principal.name }

        // collect the ALLOW entries of each principal
        val groups = principals
            .map { principal -> acl.filter { it.principal().name == principal.name && it.type() == AclEntryType.ALLOW } }
            .filter { entries -> entries.isNotEmpty() }

        // build one entry per principal
        val otherEntries = groups
            .map { entries ->
                val principal = entries[0].principal()
                val permissions = if (principal.name == CREATOR_OWNER) {
                    // the creator owner gets full control
                    windowsFullControl
                } else {
                    // Permissions are the union over a principal's ALLOW entries. For example,
                    // entries {READ_DATA} and {READ_DATA, WRITE_DATA} merge into one entry with
                    // {READ_DATA, WRITE_DATA}.
                    entries.flatMap { it.permissions() }.toMutableSet()
                }

                // the creator-owner and trusted-installer entries are only inherited by sub-folders
                val flags = if (principal.name == CREATOR_OWNER || principal.name == TRUSTED_INSTALLER) {
                    windowsAppliesToThisFolderAndSubFolders
                } else {
                    windowsAppliesToThisFolderAndSubFoldersAndFiles
                }

                AclEntry.newBuilder()
                    .setPrincipal(principal)
                    .setType(AclEntryType.ALLOW)
                    .setFlags(flags)
                    .setPermissions(permissions)
                    .build()
            }

        // replace the ACL with the users group entry followed by the consolidated entries
        acl.clear()
        acl.add(usersGroupEntry)
        acl.addAll(otherEntries)
    }

    // The file's ACL changes only on this write, so an exception thrown earlier leaves it as it
    // was.
    view.acl = acl
}

fun modifyPosixPermissions(file: File) {
    val permissions = Files.getPosixFilePermissions(file.toPath())
    // Bits are only added, never removed. A file at 700 (rwx------) becomes 764 (rwxrw-r--),
    // keeping its owner execute bit.
    val modifiedPermissions = permissions + if (file.isDirectory) {
        posixFolder775
    } else {
        posixFile664
    }

    Files.setPosixFilePermissions(file.toPath(), modifiedPermissions)
}
