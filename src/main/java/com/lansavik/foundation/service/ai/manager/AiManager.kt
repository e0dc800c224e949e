package com.lansavik.foundation.service.ai.manager

/**
 * The AI service (summaries, extraction, agent).
 */
interface AiManager

/**
 * The AiManager of a build or workspace without the service.
 */
object NoAiManagerImpl : AiManager
