/*
 * Registers an empty controller under download with no handlers.
 */
package com.ixvelix.peacock.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("download")
public class DownloadController {
}
