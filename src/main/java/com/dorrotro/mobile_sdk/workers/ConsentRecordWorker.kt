package com.dorrotro.mobile_sdk.workers

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.repository.DorrotroRepositoryImpl
import com.dorrotro.mobile_sdk.util.DorrotroLogger

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker to handle syncing of consent to the backend when network becomes available.
 * Uses WorkManager to guarantee execution when network is available and persists across app restarts.
 */
class ConsentRecordWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        /**
         * This unique name means at most one sync job is ever queued. A new schedule replaces any
         * pending one.
         */
        private const val WORK_NAME = "consent_record_sync"
        
        // Data keys for worker input
        private const val EXTRA_CUSTOMER_ID = "customerId"
        private const val EXTRA_CONFIG_ID = "configId"
        private const val EXTRA_CONSENTING_DOMAIN = "consentingDomain"
        private const val EXTRA_EXT_USR_DATA = "extUsrData"
        private const val EXTRA_CONSENTING_PLATFORM = "consentingPlatform"
        
        /**
         * Schedules consent recording to happen when network is available.
         * Can be called from anywhere in the app and will be executed even if app is killed.
         */
        fun scheduleConsentRecording(
            context: Context,
            categories: List<Category>,
            extUsrData: String?,
            customerId: String,
            configId: String,
            consentingDomain: String,
            consentingPlatform: String
        ) {
            // Set constraints - only run when network is connected
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Prepare input data
            val inputData = Data.Builder()
                .putString(EXTRA_CUSTOMER_ID, customerId)
                .putString(EXTRA_CONFIG_ID, configId)
                .putString(EXTRA_CONSENTING_DOMAIN, consentingDomain)
                .apply {
                    // A null value is simply left out, so the worker reads it back as null instead
                    // of an empty string.
                    if (extUsrData != null) {
                        putString(EXTRA_EXT_USR_DATA, extUsrData)
                    }
                }
                .putString(EXTRA_CONSENTING_PLATFORM, consentingPlatform)
                .build()
            
            // Create work request
            val workRequest = OneTimeWorkRequestBuilder<ConsentRecordWorker>()
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10, TimeUnit.SECONDS
                )
                .build()
            
            // Enqueue work - this persists even if app is killed
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
            
            // REPLACE cancels a pending or running job with this name. That is harmless here,
            // because the worker reads the latest categories from preferences instead of from
            // input data.
            DorrotroLogger.i("Scheduled consent sync for when network is available")
        }
        
        /**
         * Creates a work request builder for system to use in recovery scenarios
         */
        fun createWorkRequest(): OneTimeWorkRequest.Builder {
            // This request carries no input data, so every value falls back to the stored config,
            // to "android", or to an empty domain.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
                
            return OneTimeWorkRequestBuilder<ConsentRecordWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10, TimeUnit.SECONDS
                )
        }
    }
    
    /**
     * Categories are not passed through input data. The worker always sends whatever is stored at
     * run time, so a superseded job still records the newest consent.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        DorrotroLogger.d("ConsentRecordWorker starting")
        try {
            // First check if sync is still needed
            val preferences = DorrotroPreferences.getInstance(applicationContext)
            // The consent may already have been sent by another path. Checking here prevents a
            // duplicate record being posted after a retry or a replaced job.
            if (!preferences.needsSync()) {
                DorrotroLogger.i("ConsentRecordWorker: Consent already synced, exiting")
                return@withContext Result.success()
            }

            // Get config data from preferences
            val config = preferences.getConfig()
            if (config == null) {
                DorrotroLogger.w("ConsentRecordWorker: Missing config")
                // Without a config there is nothing to fall back to. Retrying cannot help, so the
                // work ends permanently.
                return@withContext Result.failure()
            }

            // Get required values from input data with fallback to config
            val customerIdValue = inputData.getString(EXTRA_CUSTOMER_ID) ?: config.customerId
            val configIdValue = inputData.getString(EXTRA_CONFIG_ID) ?: config.configId
            // The domain is resolved in order: the input value, then the first configured domain,
            // then an empty string. An empty domain is still sent rather than failing the job.
            val consentingDomainValue = inputData.getString(EXTRA_CONSENTING_DOMAIN)
                ?: config.domains.firstOrNull()
                ?: ""
            val extUsrDataValue = inputData.getString(EXTRA_EXT_USR_DATA)
            val platformValue = inputData.getString(EXTRA_CONSENTING_PLATFORM) ?: "android"

            // Get consent categories from preferences
            val categories = preferences.getConsentedToCategories()

            // Use DorrotroRepositoryImpl directly
            val repository = DorrotroRepositoryImpl(ServiceGenerator.getInstance())

            // Send consent to the server using repository (runs in background)
            val response = repository.storeConsentSuspend(
                consentingDomainValue,
                customerIdValue,
                configIdValue,
                preferences.getUUID(),
                extUsrDataValue,
                ArrayList(categories),
                platformValue
            )

            if (response.isSuccessful) {
                DorrotroLogger.i("ConsentRecordWorker: Consent synced successfully")
                preferences.markConsentSynced()
                return@withContext Result.success()
            } else {
                // For 5xx errors, we should retry
                if (response.code() >= 500) {
                    DorrotroLogger.w("ConsentRecordWorker: Server error ${response.code()}, will retry")
                    preferences.markSyncAttempted()
                    return@withContext Result.retry()
                }

                // For 4xx errors, don't retry as they're likely permanent
                DorrotroLogger.e("ConsentRecordWorker: Client error ${response.code()}, not retrying")
                // 4xx and other non-5xx failures end the job. The sync flag stays pending, so a
                // later scheduled job will try again.
                preferences.markSyncAttempted()
                return@withContext Result.failure()
            }
        } catch (e: Exception) {
            // Network or other errors - will retry
            DorrotroLogger.e("ConsentRecordWorker exception", e)
            // Any exception, including malformed stored data, is retried, and no sync attempt is
            // recorded for it.
            return@withContext Result.retry()
        }
    }
}
